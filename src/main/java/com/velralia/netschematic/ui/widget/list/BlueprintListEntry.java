/*
 * Draws one search-result row with a thumbnail, a title with badges, a subtitle and a download
 * button, and turns clicks on the row into listener callbacks. render lays out the button first
 * and stores its bounds in fields. Text clipping, title sizing, the click hit-test and
 * downloadButtonBounds all read those bounds, so they only hold meaningful values after a render.
 * Download status comes from the optional provider on every render, click and tooltip, and falls
 * back to IDLE when no provider is set.
 */
package com.velralia.netschematic.ui.widget.list;

import com.velralia.netschematic.core.model.SourceFormat;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.DownloadStatus;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextLayout;
import com.velralia.netschematic.ui.render.TextureHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One result row: thumbnail, title with badges, a subtitle line, and a download button on the
 * right.
 *
 * <p>The download button reflects the {@link DownloadStatus} supplied by the
 * {@link DownloadStatusProvider}, showing progress while a download is running.
 */
public final class BlueprintListEntry implements ListEntry {

    /** Per-card thumbnail texture lookup. */
    public interface ThumbnailProvider {
        /**
         * May return null, in which case renderThumbnail draws a placeholder box instead.
         */
        TextureHandle thumbnailFor(BlueprintCard card);
    }

    /** Callbacks for row selection and the download button. */
    public interface ActionListener {
        /**
         * Called only for a left click on the button while no download is running.
         */
        void onDownloadRequested(BlueprintCard card, int row);

        void onSelected(BlueprintCard card, int row);

        /** Optional non-download row activation. */
        default void onOpenRequested(BlueprintCard card, int row) {
        }
    }

    /** Live download status per card. */
    public interface DownloadStatusProvider {
        /**
         * Queried again on every render, click and tooltip, so the row always shows the provider's
         * current answer.
         */
        DownloadStatus statusFor(BlueprintCard card);
    }

    /**
     * PAD_X, THUMB_SIZE and GAP together put the text column at state.x + 4 + 26 + 6 = state.x +
     * 36.
     */
    private static final int PAD_X = 4;
    private static final int THUMB_INSET = 3;
    private static final int THUMB_SIZE = 26;
    private static final int BUTTON_HEIGHT = 18;
    private static final int GAP = 6;

    private static final int BG_HOVER = 0xFF25313D;
    private static final int BG_SELECTED = 0xFF304454;
    private static final int BG_ODD = 0xFF1C242D;
    private static final int ACCENT = 0xFF75C7E6;
    private static final int TITLE_COLOR = 0xFFE8EDF3;
    private static final int SUBTITLE_COLOR = 0xFF9AAAB9;
    private static final int OK_COLOR = 0xFF8AD4B0;
    private static final int WARN_COLOR = 0xFFE2B574;
    private static final int FAIL_COLOR = 0xFFF09A99;
    private static final int THUMB_BG = 0xFF0F161E;
    private static final int THUMB_OUTLINE = 0xFF3B4D5B;
    private static final int THUMB_GLYPH = 0xFF3B4D5B;
    private static final int BUTTON_BG = 0xFF293744;
    private static final int BUTTON_BG_HOVER = 0xFF384F61;
    private static final int BUTTON_PROGRESS = 0xFF356D88;
    private static final int BUTTON_OUTLINE = 0xFF425362;
    private static final int BUTTON_OUTLINE_HOVER = 0xFF75C7E6;

    private final BlueprintCard card;
    private final int index;
    private final String subtitle;
    private final ThumbnailProvider thumbnails;
    private final ActionListener listener;
    /**
     * Not final because it is attached after construction through setDownloadStatusProvider; null
     * means IDLE.
     */
    private DownloadStatusProvider downloads;

    /**
     * Written by renderButton on each frame. Before the first render all four are zero, so the
     * onClick hit-test (mouseX < 0 + 0) can never pass.
     */
    private int buttonX;
    private int buttonY;
    private int buttonWidth;
    private int buttonHeight;

    public BlueprintListEntry(BlueprintCard card, int index,
                              ThumbnailProvider thumbnails, ActionListener listener) {
        this.card = card;
        this.index = index;
        this.thumbnails = thumbnails;
        this.listener = listener;
        // Captured once here, while tooltip calls card.subtitle() again each time.
        this.subtitle = card.subtitle();
    }

    public BlueprintCard card() {
        return card;
    }

    public int index() {
        return index;
    }

    /**
     * Returns this so the provider can be chained onto construction.
     */
    public BlueprintListEntry setDownloadStatusProvider(DownloadStatusProvider provider) {
        this.downloads = provider;
        return this;
    }

    public DownloadStatus downloadStatus() {
        DownloadStatusProvider p = downloads;
        // Reads the field once into a local so the null check and the call use the same provider.
        return p == null ? DownloadStatus.IDLE : p.statusFor(card);
    }

    @Override
    public int height() {
        return Geometry.ROW_HEIGHT;
    }

    @Override
    public void render(RenderContext ctx, EntryRenderState state) {
        // Selection wins over hover, and hover over striping. Even rows get no fill. The selected
        // accent bar is 2 px wide, inset 2 px at top and bottom.
        if (state.selected) {
            ctx.fill(state.x, state.y, state.width, state.height, BG_SELECTED);
            ctx.fill(state.x, state.y + 2, 2, state.height - 4, ACCENT);
        } else if (state.hovered) {
            ctx.fill(state.x, state.y, state.width, state.height, BG_HOVER);
        } else if (state.odd) {
            ctx.fill(state.x, state.y, state.width, state.height, BG_ODD);
        }

        renderThumbnail(ctx, state);
        // Must run before the text, because it sets buttonX, which both text clip widths depend
        // on.
        renderButton(ctx, state);

        int textX = state.x + PAD_X + THUMB_SIZE + GAP;
        // Example: x=0, width=200 and a 40 px label give buttonX = 200 - 50 - 4 = 146, so the clip
        // width is 146 - 36 - 6 = 104. The clamp to 0 covers a button that reaches into the text
        // column.
        ctx.pushScissor(textX, state.y, Math.max(0, buttonX - textX - GAP), state.height);
        try {
            renderFirstLine(ctx, state);
        } finally {
            ctx.popScissor();
        }
        // Not under the first line's scissor; it pushes its own, narrower-margined clip.
        renderSecondLine(ctx, state);
    }

    private void renderThumbnail(RenderContext ctx, EntryRenderState state) {
        int tx = state.x + THUMB_INSET;
        int ty = state.y + (state.height - THUMB_SIZE) / 2;
        TextureHandle tex = thumbnails == null ? null : thumbnails.thumbnailFor(card);
        if (tex != null) {
            ctx.blit(tex, tx, ty, THUMB_SIZE, THUMB_SIZE);
        } else {
            ctx.fill(tx, ty, THUMB_SIZE, THUMB_SIZE, THUMB_BG);
            ctx.outline(tx, ty, THUMB_SIZE, THUMB_SIZE, THUMB_OUTLINE);
            // A small stylised glyph so missing thumbnails are readable rather than blank.
            ctx.fill(tx + THUMB_SIZE / 2 - 3, ty + THUMB_SIZE / 2 - 2, 6, 4, THUMB_GLYPH);
        }
    }

    private void renderFirstLine(RenderContext ctx, EntryRenderState state) {
        int x = state.x + PAD_X + THUMB_SIZE + GAP;
        int y = state.y + 5;

        String badge = card.formatBadge();
        int metadataWidth = 0;
        // Reserves each badge's width plus 4 px spacing before the title is ellipsized, matching
        // how the badges are advanced when drawn below.
        if (card.featured) metadataWidth += ctx.textWidth("\u2605") + 4;
        if (card.hasStatusBadge()) metadataWidth += ctx.textWidth("[" + card.statusBadge + "]") + 4;
        if (badge != null && !badge.isEmpty()) metadataWidth += ctx.textWidth("[" + badge + "]") + 4;

        // Example: buttonX=146, x=36, badges 70 px gives 146 - 36 - 12 - 70 = 28, which is under
        // 48. The row goes compact: badges are dropped and the title gets 146 - 36 - 6 = 104 px.
        int maxTitleWidth = Math.max(0, buttonX - x - 2 * GAP - metadataWidth);
        boolean compact = maxTitleWidth < 48;
        if (compact) maxTitleWidth = Math.max(0, buttonX - x - GAP);
        String title = cachedTitle(ctx, maxTitleWidth);
        ctx.drawText(title, x, y, TITLE_COLOR, true);
        if (compact) return;

        // Badges start 6 px after the drawn, possibly ellipsized, title rather than after the full
        // title.
        int badgeX = x + ctx.textWidth(title) + 6;
        if (card.featured) {
            ctx.drawText("\u2605", badgeX, y, WARN_COLOR, true);
            badgeX += ctx.textWidth("\u2605") + 4;
        }
        if (card.hasStatusBadge()) {
            String statusBadge = "[" + card.statusBadge + "]";
            ctx.drawText(statusBadge, badgeX, y, card.statusColor, true);
            badgeX += ctx.textWidth(statusBadge) + 4;
        }
        if (badge != null && !badge.isEmpty()) {
            // The format badge is dimmed when the card's litematica flag is set and amber
            // otherwise.
            int badgeColor = card.litematica ? SUBTITLE_COLOR : WARN_COLOR;
            ctx.drawText("[" + badge + "]", badgeX, y, badgeColor, true);
        }
    }

    private void renderSecondLine(RenderContext ctx, EntryRenderState state) {
        if (subtitle.isEmpty()) return;
        int x = state.x + PAD_X + THUMB_SIZE + GAP;
        // The second line sits 18 px below the row top and is clipped PAD_X short of the button
        // instead of GAP.
        int y = state.y + 18;
        int clipWidth = Math.max(0, buttonX - x - PAD_X);
        ctx.pushScissor(x, state.y, clipWidth, state.height);
        try {
            ctx.drawText(subtitle, x, y, SUBTITLE_COLOR, true);
        } finally {
            ctx.popScissor();
        }
    }

    private void renderButton(RenderContext ctx, EntryRenderState state) {
        DownloadStatus status = downloadStatus();
        // Width comes from the fixed "widest" string, not the label actually shown, so the button
        // keeps one size as the status label changes. A 40 px string gives a 50 px button.
        String label = Strings.tr("netschematic.button.widest");
        buttonWidth = ctx.textWidth(label) + 10;
        buttonHeight = BUTTON_HEIGHT;
        buttonX = state.x + state.width - buttonWidth - PAD_X;
        buttonY = state.y + (state.height - buttonHeight) / 2;

        boolean hovered = state.isMouseOver(buttonX, buttonY, buttonWidth, buttonHeight);
        ctx.fill(buttonX, buttonY, buttonWidth, buttonHeight, hovered ? BUTTON_BG_HOVER : BUTTON_BG);
        // Fill the button itself with the download progress; unknown progress fills half of it.
        if (status.isRunning()) {
            float fraction = status.fraction();
            // Unknown progress (negative fraction) fills half the button, at least 2 px. Otherwise
            // the fill is proportional with a 1 px floor: 50 × 0.3 = 15, while 50 × 0.01 truncates
            // to 0 and becomes 1.
            int progressWidth = fraction < 0
                    ? Math.max(2, buttonWidth / 2)
                    : Math.max(1, (int) (buttonWidth * fraction));
            ctx.fill(buttonX, buttonY, progressWidth, buttonHeight, BUTTON_PROGRESS);
        }
        ctx.outline(buttonX, buttonY, buttonWidth, buttonHeight, hovered ? BUTTON_OUTLINE_HOVER : BUTTON_OUTLINE);
        // DONE and COPIED are green, FAILED red, OUTDATED amber, and every other phase uses the
        // title colour.
        int fg = switch (status.phase) {
            case DONE, COPIED -> OK_COLOR;
            case FAILED -> FAIL_COLOR;
            case OUTDATED -> WARN_COLOR;
            default -> TITLE_COLOR;
        };
        String buttonLabel = status.buttonLabel(card.format);
        // Centres the label on both axes. A label wider than the button gets a negative offset and
        // starts left of the button edge.
        ctx.drawText(buttonLabel, buttonX + (buttonWidth - ctx.textWidth(buttonLabel)) / 2,
                buttonY + (buttonHeight - ctx.fontHeight()) / 2, fg, true);
    }

    @Override
    public boolean onClick(EntryRenderState state, int mouseX, int mouseY, int button) {
        // Selection fires for any mouse button and any position in the row, before the button
        // check, but only when the state marks the row selectable.
        if (state.selectable && listener != null) listener.onSelected(card, index);
        // Non-left buttons stop here without a download or open request.
        if (button != 0) return false;
        if (state.isMouseOver(buttonX, buttonY, buttonWidth, buttonHeight)) {
            // A click on the button during a running download is still consumed, but nothing is
            // requested.
            if (listener != null && !downloadStatus().isRunning()) {
                listener.onDownloadRequested(card, index);
            }
            return true;
        }
        // Clicking anywhere else on the row requests opening the card.
        if (listener != null) listener.onOpenRequested(card, index);
        return false;
    }

    @Override
    public boolean onDoubleClick(EntryRenderState state) {
        // Consumes every double-click without any further action.
        return true;
    }

    /** Detailed multi-line hover used for the otherwise compact two-line result row. */
    @Override
    public List<String> tooltip(EntryRenderState state) {
        // Capacity 5 covers the maximum: title, subtitle, availability or delivery line, click
        // hint, and status line.
        List<String> lines = new ArrayList<>(5);
        lines.add(card.title);
        String subtitle = card.subtitle();
        if (!subtitle.isEmpty()) {
            lines.add(subtitle);
        }
        // Unavailability takes precedence. An available card with a null format adds no delivery
        // line.
        if (!card.available) {
            lines.add(Strings.tr("netschematic.card.unavailable"));
        } else if (card.format != null) {
            SourceFormat.Delivery d = SourceFormat.delivery(card.format);
            if (d == SourceFormat.Delivery.CLIPBOARD) {
                lines.add(Strings.tr("netschematic.card.copy_hint"));
            } else {
                lines.add(Strings.tr("netschematic.card.saves_to", SourceFormat.defaultDirectory(card.format)));
            }
        }
        lines.add(Strings.tr("netschematic.card.click_detail"));
        DownloadStatus s = downloadStatus();
        // While running, shows the percentage, or the unknown-progress text when percent() is
        // negative. In any other phase the status detail is shown, if one exists.
        if (s.phase == DownloadStatus.Phase.RUNNING) {
            lines.add(s.percent() < 0 ? Strings.tr("netschematic.card.downloading_unknown")
                    : Strings.tr("netschematic.card.downloading_progress", s.percent()));
        } else if (s.detail != null && !s.detail.isEmpty()) {
            lines.add(s.detail);
        }
        return Collections.unmodifiableList(lines);
    }

    /** Bounds of the download button as laid out by the last render. */
    public int[] downloadButtonBounds() {
        // Returns a new array each call, ordered x, y, width, height, taken from the last render.
        return new int[]{buttonX, buttonY, buttonWidth, buttonHeight};
    }

    private String cachedTitle;
    /**
     * The -1 sentinel forces the first computation, since callers clamp maxWidth to 0 or more.
     */
    private int cachedTitleWidth = -1;

    /** Re-ellipsize only when the row's available width actually changed. */
    private String cachedTitle(RenderContext ctx, int maxWidth) {
        // Keyed only on width, so the title is re-ellipsized only when the available width
        // changes.
        if (maxWidth != cachedTitleWidth) {
            cachedTitleWidth = maxWidth;
            cachedTitle = TextLayout.ellipsize(ctx, card.title, maxWidth);
        }
        return cachedTitle;
    }
}
