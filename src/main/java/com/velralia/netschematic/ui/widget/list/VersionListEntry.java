/*
 * Draws one version row and turns clicks on it into listener calls. The first text line shows the
 * version head, an optional "current" badge, a bracketed format tag and an optional validation
 * tag. A download button sits at the right edge, and a dimmed second line of date and changelog is
 * clipped so it stops before that button. render() stores the button rectangle in fields that
 * onClick and downloadButtonBounds read afterwards, so hit-testing always uses the last rendered
 * layout, and those fields are all zero before the first render.
 */
package com.velralia.netschematic.ui.widget.list;

import com.velralia.netschematic.core.model.BlueprintVersion;
import com.velralia.netschematic.core.model.SourceFormat;
import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.render.RenderContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single row in the version history list showing the version number, source format
 * badge and an inline <b>Download</b> button.
 */
public final class VersionListEntry implements ListEntry {

    /**
     * onSelected has an empty default, so an implementer only has to handle download requests.
     */
    public interface ActionListener {
        default void onSelected(BlueprintVersion.Summary version, int index) {
        }

        void onDownloadRequested(BlueprintVersion.Summary version, int index);
    }

    private static final int ROW_INSET = 6;

    private final BlueprintVersion.Summary version;
    private final int index;
    /**
     * A value of zero or less turns the "current" badge off for every row, because render()
     * requires it to be positive before comparing.
     */
    private final int currentVersionNumber;
    private final ActionListener listener;

    /* Layout state captured during render(), consumed by onClick/downloadButtonBounds. */
    private int buttonX;
    private int buttonY;
    private int buttonWidth;
    private int buttonHeight;

    public VersionListEntry(BlueprintVersion.Summary version, int index,
                            int currentVersionNumber, ActionListener listener) {
        this.version = version;
        this.index = index;
        this.currentVersionNumber = currentVersionNumber;
        this.listener = listener;
    }

    public BlueprintVersion.Summary version() {
        return version;
    }

    public int index() {
        return index;
    }

    @Override
    public int height() {
        return Geometry.ROW_HEIGHT;
    }

    @Override
    public void render(RenderContext ctx, EntryRenderState state) {
        if (state.selected) {
            ctx.fill(state.x, state.y, state.width, state.height, Color.ROW_SELECTED);
        } else if (state.hovered) {
            ctx.fill(state.x, state.y, state.width, state.height, Color.ROW_HOVER);
        } else if (state.odd) {
            ctx.fill(state.x, state.y, state.width, state.height, Color.ROW_ALT);
        }

        int left = state.x + ROW_INSET;
        // The x cursor starts at the inset and moves right past each piece of text. For example, a
        // 40 px head at left 6 leaves the cursor at 52, since each piece adds its width plus a
        // fixed gap.
        int line = state.y + 5;

        String head = Strings.tr("netschematic.version.head", version.number);
        ctx.drawText(head, left, line, Color.TEXT, true);
        int cursor = left + ctx.textWidth(head) + 6;

        if (currentVersionNumber > 0 && version.number == currentVersionNumber) {
            String badge = Strings.tr("netschematic.card.badge.current");
            ctx.drawText(badge, cursor, line, Color.TEXT_SUCCESS, true);
            cursor += ctx.textWidth(badge) + 4;
        }

        String format = SourceFormat.displayName(version.sourceFormat);
        if (format != null && !format.isEmpty()) {
            // A format that is not directly usable is drawn in the accent colour so it stands out
            // from the dim default.
            int formatColor = SourceFormat.isDirectlyUsable(version.sourceFormat)
                    ? Color.TEXT_DIM : Color.TEXT_ACCENT;
            ctx.drawText("[" + format + "]", cursor, line, formatColor, true);
            cursor += ctx.textWidth("[" + format + "]") + 4;
        }

        // The validation tag is the last item on the line, so the cursor is not advanced after it.
        String validation = validationBadge();
        if (validation != null) {
            ctx.drawText("[" + validation + "]", cursor, line, validationColor(), true);
        }

        // The button must be laid out before the second line, because the subtitle's clip width is
        // taken from the buttonX that renderButton has just stored.
        renderButton(ctx, state);
        renderSecondLine(ctx, state);
    }

    private void renderSecondLine(RenderContext ctx, EntryRenderState state) {
        String subtitle = subtitle();
        if (subtitle.isEmpty()) {
            return;
        }
        int left = state.x + ROW_INSET;
        // The clip ends 4 px before the button: with state.x 0, left 6 and buttonX 236 the width
        // is 226. The max(0) stops a negative width on very narrow rows.
        int clipWidth = Math.max(0, buttonX - left - 4);
        ctx.pushScissor(left, state.y, clipWidth, state.height);
        // The finally block pops the scissor even if drawing throws, so later rows are not clipped
        // to this one.
        try {
            ctx.drawText(subtitle, left, state.y + 18, Color.TEXT_DIM, true);
        } finally {
            ctx.popScissor();
        }
    }

    private void renderButton(RenderContext ctx, EntryRenderState state) {
        String label = Strings.tr("netschematic.button.download");
        // The button is the label width plus 10 px, right-aligned 4 px in from the row edge and
        // centred vertically. With a row width of 300 and a 50 px label, the button is 60 px wide
        // at x 236.
        buttonWidth = ctx.textWidth(label) + 10;
        buttonHeight = 18;
        buttonX = state.x + state.width - buttonWidth - 4;
        buttonY = state.y + (state.height - buttonHeight) / 2;

        // The button is drawn lighter while the pointer is over it.
        boolean hovered = state.isMouseOver(buttonX, buttonY, buttonWidth, buttonHeight);
        ctx.fill(buttonX, buttonY, buttonWidth, buttonHeight, hovered ? Color.BUTTON_BG_HOVER : Color.BUTTON_BG);
        ctx.outline(buttonX, buttonY, buttonWidth, buttonHeight, Color.BUTTON_BORDER);

        boolean usable = SourceFormat.isDirectlyUsable(version.sourceFormat);
        boolean processing = processing();
        // While processing, the button keeps its frame but shows the processing label in the
        // disabled colour, and onClick consumes presses on it without downloading.
        int textColor = processing ? Color.TEXT_DISABLED : (usable ? Color.TEXT : Color.TEXT_ACCENT);
        String shown = processing
                ? Strings.tr("netschematic.button.processing")
                : label;
        ctx.drawText(shown, buttonX + (buttonWidth - ctx.textWidth(shown)) / 2,
                buttonY + (buttonHeight - ctx.fontHeight()) / 2, textColor, true);
    }

    private boolean processing() {
        // A null status means nothing is in progress, so the row counts as processing only when a
        // status exists and is not ready.
        return version.processing != null && !version.processing.isReady();
    }

    private String validationBadge() {
        if (version.validationState == null) {
            return null;
        }
        // Only "invalid" and "error" always show a badge. "pending" and "client_unverified" show
        // the processing label only while processing(), and any other state or null shows none.
        return switch (version.validationState) {
            case "invalid" ->
                    Strings.tr("netschematic.card.badge.invalid");
            case "error" ->
                    Strings.tr("netschematic.card.badge.parse_error");
            case "pending",
                 "client_unverified" ->
                    processing() ? Strings.tr("netschematic.button.processing") : null;
            default -> null;
        };
    }

    private int validationColor() {
        // Only the two failure states use the error colour, and every other shown badge uses the
        // accent colour.
        if ("invalid".equals(version.validationState)
                || "error".equals(version.validationState)) {
            return Color.TEXT_ERROR;
        }
        return Color.TEXT_ACCENT;
    }

    /**
     * Joins the shortened date and the changelog with a middle dot. It returns an empty string
     * when both are missing, which makes renderSecondLine draw nothing.
     */
    private String subtitle() {
        StringBuilder sb = new StringBuilder();
        String created = shortDate(version.createdAt);
        if (!created.isEmpty()) {
            sb.append(created);
        }
        if (version.changelog != null && !version.changelog.trim().isEmpty()) {
            String change = version.changelog.trim().replace('\n', ' ');
            // The changelog is trimmed and newlines become spaces before the cut, so a
            // 75-character changelog becomes its first 60 characters plus an ellipsis, 61
            // characters in all.
            if (change.length() > 60) {
                change = change.substring(0, 60) + "\u2026";
            }
            if (sb.length() > 0) {
                sb.append(" \u00b7 ");
            }
            sb.append(change);
        }
        return sb.toString();
    }

    public static String shortDate(String iso) {
        // A value in yyyy-MM-ddTHH:mm:ss form keeps only its first ten characters, yyyy-MM-dd. A
        // shorter string comes back unchanged, and null becomes "".
        if (iso != null && iso.length() >= 10) {
            return iso.substring(0, 10);
        }
        return iso == null ? "" : iso;
    }

    @Override
    public boolean onClick(EntryRenderState state, int mouseX, int mouseY, int button) {
        // With no listener the click is not consumed and no selection is reported.
        if (listener == null) {
            return false;
        }
        // Selection is reported for every click before the button test, so a click on the button
        // produces both callbacks.
        listener.onSelected(version, index);
        // The test uses the button rectangle from the last render and reacts only to button 0.
        if (state.isMouseOver(buttonX, buttonY, buttonWidth, buttonHeight) && button == 0) {
            if (processing()) {
                return true;
            }
            listener.onDownloadRequested(version, index);
            return true;
        }
        // Clicks outside the button return false even though onSelected has already run.
        return false;
    }

    @Override
    public boolean onDoubleClick(EntryRenderState state) {
        // Always returns true, even without a listener or while processing. Because of this,
        // WidgetList never runs its own onActivate fallback for these rows.
        if (listener != null && !processing()) {
            listener.onDownloadRequested(version, index);
            return true;
        }
        return true;
    }

    @Override
    public List<String> tooltip(EntryRenderState state) {
        // Three is only the initial capacity: with a date, a processing status and a changelog the
        // list holds four lines. Unlike the subtitle, the changelog here is trimmed but neither
        // cut short nor stripped of newlines.
        List<String> lines = new ArrayList<>(3);
        lines.add(Strings.tr("netschematic.version.head", version.number) + " \u00b7 "
                + SourceFormat.displayName(version.sourceFormat));
        if (version.createdAt != null) {
            lines.add(Strings.tr("netschematic.version.created_at", version.createdAt));
        }
        if (processing()) {
            BlueprintVersion.ProcessingStatus p = version.processing;
            lines.add(Strings.tr("netschematic.version.processing", p.stage, p.percent()));
        }
        if (version.changelog != null && !version.changelog.trim().isEmpty()) {
            lines.add(version.changelog.trim());
        }
        return Collections.unmodifiableList(lines);
    }

    /**
     * Bounds of the download button from the last render, as {x, y, width, height}.
     */
    public int[] downloadButtonBounds() {
        // A new array is returned on each call, so callers cannot change the stored layout through
        // it.
        return new int[]{buttonX, buttonY, buttonWidth, buttonHeight};
    }
}
