/*
 * Builds and runs the API-key settings panel: a masked text field, a show/hide toggle, a row of
 * action buttons that wraps, a back button, and a wrapped status message drawn under the buttons.
 * Verifying a key copies the current config with the candidate key and runs one probe on the
 * platform's background executor. The result is passed back to the client thread, and only the
 * newest request may change state, checked by a generation ticket. While verifying, the field and
 * every button except back are disabled. A key is saved through persist, either after a successful
 * probe or directly through the save-only action.
 */
package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.core.ApiKeys;
import com.velralia.netschematic.core.McsApiException;
import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.NetSchematicConfig;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Testable, single-flight API-key configuration panel. */
public final class ApiKeySettings extends WidgetContainer {
    private final NetSchematicCore core;
    private final Clipboard clipboard;
    private final Runnable back;
    private final WidgetTextField.TextWidthFunction metrics;
    /**
     * Buttons in the order they were added: the reveal toggle first, then the five actions, then
     * back last, which updateControls relies on.
     */
    private final List<WidgetButton> buttons = new ArrayList<>();
    private WidgetTextField field;
    private WidgetButton verifyButton;
    private boolean verifying;
    /**
     * Ticket counter; each verify request and each cancel increments it, so a probe result that
     * arrives later than a newer request or a cancel finds a mismatch and is dropped.
     */
    private int generation;
    /**
     * Top of the status text, set by layout to 28 pixels below the last row of action buttons.
     */
    private int statusY;
    private String status = "";
    private int statusColor = Color.TEXT_DIM;
    /**
     * When null, verification builds the default client; otherwise this factory supplies the probe
     * client.
     */
    private Function<NetSchematicConfig, McsClient> probeFactory;

    public ApiKeySettings(NetSchematicCore core, Clipboard clipboard, Runnable back, WidgetTextField.TextWidthFunction metrics) {
        this.core = core; this.clipboard = clipboard; this.back = back; this.metrics = metrics;
    }

    public void layout(int w, int h) {
        // Keep the typed draft, mask state and focus across relayouts; on the first layout the
        // field starts with the saved key, masked and focused.
        String draft = field == null ? core.config().apiKey : field.text();
        boolean masked = field == null || field.isMasked();
        boolean focused = field == null || field.isFocused();
        clear(); buttons.clear();
        setPosition(0, 0); setSize(w, h);
        // With w=300, inner is 280 and the editable field gets 280-54-8=218 pixels, leaving room
        // for the reveal button and the gap.
        int inner = Math.max(40, w - 20); int actionGap = 8; int revealW = 54;
        int edit = Math.max(20, inner - revealW - actionGap);
        field = add(new WidgetTextField(10, 46, edit, 18));
        field.setMaxLength(4096).setMasked(masked).setClipboard(clipboard).setText(draft).setFocused(focused)
                .setEditable(!verifying).setTextWidthFunction(metrics).setOnSubmit(k -> verifyAndSave());
        WidgetButton reveal = addButton(10 + edit + actionGap, 46, revealW,
                masked ? "show" : "hide", () -> { field.setMasked(!field.isMasked()); layout(width, height); });
        reveal.setEnabled(!verifying);
        String[] keys = {"save", "paste", "save_only", "open_site", "clear"};
        Runnable[] actions = {this::verifyAndSave, this::paste, this::saveWithoutVerification, this::openSite,
                () -> { field.setText("").setFocused(true); setStatus(Strings.tr("netschematic.config.cleared_input"), Color.TEXT_DIM); }};
        int x = 10, y = 104, gap = 6;
        for (int i = 0; i < keys.length; i++) {
            // Width is the translated label width plus 14, at least 42 and at most inner: a
            // 20-pixel label gets 42, a 60-pixel label gets 74.
            int bw = Math.min(inner, Math.max(42, metrics.width(Strings.tr("netschematic.config." + keys[i])) + 14));
            // Wrap to a new row 24 pixels lower only when the button is not the first on its row
            // and would cross the right margin.
            if (x > 10 && x + bw > w - 10) { x = 10; y += 24; }
            WidgetButton b = addButton(x, y, bw, keys[i], actions[i]);
            if (i == 0) verifyButton = b;
            b.setEnabled(!verifying); x += bw + gap;
        }
        statusY = y + 28;
        // Back sits at the right edge, at least 14 pixels below the status top, or 28 pixels above
        // the bottom when there is more space.
        addButton(Math.max(10, w - 70), Math.max(statusY + 14, h - 28), 60, "back", back);
        updateControls();
    }

    private WidgetButton addButton(int x, int y, int w, String labelKey, Runnable action) {
        String label = Strings.tr("back".equals(labelKey) ? "netschematic.button.back" : "netschematic.config." + labelKey);
        WidgetButton b = add(new WidgetButton(x, y, w, Geometry.BUTTON_HEIGHT, label));
        // The handler ignores which mouse button was released, and every button is recorded so
        // updateControls can enable or disable it.
        b.onPress((button, unusedMouseButton) -> action.run()); buttons.add(b); return b;
    }

    private void paste() {
        try {
            String text = clipboard.get();
            if (text == null || text.isEmpty()) { setStatus(Strings.tr("netschematic.config.clipboard_empty"), Color.TEXT_ACCENT); return; }
            // Clipboard text is normalized and checked before it replaces the draft; a malformed
            // value leaves the field untouched.
            text = ApiKeys.normalize(text);
            if (!ApiKeys.isSafe(text)) { setStatus(Strings.tr("netschematic.config.malformed_key"), Color.TEXT_ERROR); return; }
            field.setText(text).setFocused(true);
        } catch (RuntimeException ex) { setStatus(Strings.tr("netschematic.config.clipboard_failed"), Color.TEXT_ACCENT); }
    }

    private String candidateKey() {
        String key = ApiKeys.normalize(field.text());
        if (!ApiKeys.isSafe(key)) { setStatus(Strings.tr("netschematic.config.malformed_key"), Color.TEXT_ERROR); return null; }
        return key;
    }

    public void verifyAndSave() {
        if (verifying) return;
        String key = candidateKey(); if (key == null) return;
        // An empty key skips the network probe and is saved directly as a cleared key.
        if (key.isEmpty()) { persist(key, "cleared_key", Color.TEXT_SUCCESS); return; }
        final int ticket = ++generation;
        // The probe uses a copy with retries set to 0, so the live config is not touched until
        // persist and a failing key fails after one attempt.
        final NetSchematicConfig candidate = core.config().copy(); candidate.apiKey = key; candidate.maxRetries = 0;
        verifying = true; updateControls(); setStatus(Strings.tr("netschematic.config.verifying"), Color.TEXT_DIM);
        try {
            core.platform().backgroundExecutor().execute(() -> {
                String result = "valid"; int color = Color.TEXT_SUCCESS; boolean ok = false;
                // try-with-resources closes the probe client whichever way verification ends.
                try (McsClient client = probeFactory == null
                        ? McsClient.createDefault(candidate, "NetSchematic/" + core.platform().modVersion())
                        : probeFactory.apply(candidate)) { client.verifyApiKey(); ok = true; }
                catch (McsApiException ex) {
                    // Rate limiting is checked first, then 401 and 403; anything else is reported
                    // as unavailable. A non-empty server code is appended as "key:CODE".
                    result = ex.isRateLimited() ? "rate_limited" : ex.status() == 401 ? "invalid_key" : ex.status() == 403 ? "permission_denied" : "verify_unavailable";
                    // Only 401 and 403 are shown in the error colour; other failures use the
                    // accent colour.
                    color = ex.status() == 401 || ex.status() == 403 ? Color.TEXT_ERROR : Color.TEXT_ACCENT;
                    if (!ex.code().isEmpty()) result += ":" + ex.code();
                } catch (IOException ex) { result = "network_unavailable"; color = Color.TEXT_ACCENT; }
                catch (RuntimeException ex) { result = "verify_unavailable"; color = Color.TEXT_ACCENT; }
                final boolean accepted = ok; final String resultKey = result; final int resultColor = color;
                core.platform().executeOnClientThread(() -> {
                    // A stale ticket means cancel or a newer verify ran since this probe started,
                    // so its result must not touch the panel.
                    if (ticket != generation) return;
                    verifying = false; updateControls();
                    if (accepted) persist(key, "valid", Color.TEXT_SUCCESS);
                    else { String[] parts = resultKey.split(":", 2); String detail = parts.length > 1 ? parts[1] : "";
                        // The detail is dropped unless it is at most 64 characters of A-Z, 0-9 and
                        // underscore and does not contain the key text.
                        if (detail.length() > 64 || !detail.matches("[A-Z0-9_]*") || detail.contains(key)) detail = "";
                        setStatus(Strings.tr("netschematic.config." + parts[0], detail), resultColor); }
                });
            });
        } catch (RuntimeException ex) { verifying = false; updateControls(); setStatus(Strings.tr("netschematic.config.verify_unavailable"), Color.TEXT_ACCENT); }
    }

    public void saveWithoutVerification() {
        if (verifying) return;
        String key = candidateKey(); if (key != null) persist(key, key.isEmpty() ? "cleared_key" : "saved_unverified", Color.TEXT_ACCENT);
    }

    /**
     * Saves a copy of the current config with only the key replaced; on success the field shows
     * the normalized key.
     */
    private void persist(String key, String statusKey, int color) {
        NetSchematicConfig candidate = core.config().copy(); candidate.apiKey = key;
        try { core.applyConfigChecked(candidate); field.setText(key); setStatus(Strings.tr("netschematic.config." + statusKey), color); }
        catch (IOException | RuntimeException ex) { setStatus(Strings.tr("netschematic.config.save_failed"), Color.TEXT_ERROR); }
    }

    private void openSite() {
        try { if (!core.platform().openUrl(core.config().baseUrl)) setStatus(Strings.tr("netschematic.config.open_failed"), Color.TEXT_ACCENT); }
        catch (RuntimeException ex) { setStatus(Strings.tr("netschematic.config.open_failed"), Color.TEXT_ACCENT); }
    }

    private void updateControls() {
        if (field != null) field.setEditable(!verifying);
        // The last button, back, stays enabled so the panel can be left while a probe is running.
        for (WidgetButton b : buttons) b.setEnabled(!verifying || b == buttons.get(buttons.size() - 1));
        if (verifyButton != null) verifyButton.setLabel(Strings.tr("netschematic.config." + (verifying ? "verifying" : "save")));
    }

    private void setStatus(String text, int color) { status = text; statusColor = color; }

    /**
     * Bumping the generation makes any in-flight probe result be ignored when it arrives.
     */
    public void cancel() { generation++; verifying = false; updateControls(); }
    public WidgetTextField field() { return field; }
    public WidgetButton verifyButton() { return verifyButton; }
    public boolean isVerifying() { return verifying; }
    public String status() { return status; }
    public int statusColor() { return statusColor; }
    public List<WidgetButton> buttons() { return Collections.unmodifiableList(buttons); }

    /** Overrides how the verification client is created; when unset the default client is used. */
    public void setProbeFactory(Function<NetSchematicConfig, McsClient> factory) {
        probeFactory = factory;
    }

    @Override protected void renderSelf(RenderContext ctx, int mx, int my, float delta) {
        ctx.drawText(Strings.tr("netschematic.config.field.label"), 10, 32, Color.TEXT, true);
        drawWrapped(ctx, Strings.tr("netschematic.config.hint1"), 72, 24, Color.TEXT_DIM);
        // The status gets the height down to 35 pixels above the bottom, but never less than 10.
        if (!status.isEmpty()) drawWrapped(ctx, status, statusY, Math.max(10, height - statusY - 35), statusColor);
    }

    /**
     * Greedy wrapping by code point inside width-20, with rows fontHeight+2 apart; stops once the
     * next row would pass top+maxH.
     */
    private void drawWrapped(RenderContext ctx, String text, int top, int maxH, int color) {
        int row = top;
        int end;
        for (int start = 0; start < text.length() && row + ctx.fontHeight() <= top + maxH; start = end, row += ctx.fontHeight() + 2) {
            // Take as many code points as fit, but always at least one.
            int next;
            for (end = start; end < text.length(); end = next) {
                next = end + Character.charCount(text.codePointAt(end));
                if (ctx.textWidth(text.substring(start, next)) > width - 20 && end > start) break;
            }
            if (end <= start) return;
            String textLine = text.substring(start, end);
            // True when another row would not fit. With fontHeight 9, top 72 and maxH 24, row 83
            // is last because 83+18+2=103 exceeds 96.
            boolean lastVisibleLine = row + ctx.fontHeight() * 2 + 2 > top + maxH;
            // The last visible row shows all remaining text ellipsized instead of the cut it would
            // otherwise get.
            if (end < text.length() && lastVisibleLine) textLine = TextLayout.ellipsize(ctx, text.substring(start), Math.max(0, width - 20));
            ctx.drawText(textLine, 10, row, color, true);
        }
    }
}
