package com.velralia.netschematic.ui.render;

import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.widget.WidgetButton;

import java.util.List;

/**
 * Browser-screen chrome: toolbar fitting, the results panel and the footer status strip.
 */
public final class BrowserChrome {

    private static final int BUTTON_GAP = Geometry.BUTTON_GAP;
    private static final int BROWSER_PADDING = Geometry.LIST_X;

    private BrowserChrome() {}

    /**
     * Fits the toolbar row in place without changing its order. The final button stays
     * where it is; when the others do not fit to its left, they are shrunk in proportion
     * to their natural widths.
     */
    public static void fitButtons(List<WidgetButton> buttons) {
        if (buttons.size() < 2) return;

        WidgetButton close = buttons.get(buttons.size() - 1);
        int count = buttons.size() - 1;
        // Space left of the final button, minus one gap and the left padding where layout starts.
        int rightEdge = close.x() - BUTTON_GAP - BROWSER_PADDING;
        // Gaps go between the count buttons, so count-1 of them; clamped at 0 for very narrow
        // screens.
        int available = Math.max(0, rightEdge - BUTTON_GAP * (count - 1));

        int naturalTotal = 0;
        for (int i = 0; i < count; i++) naturalTotal += buttons.get(i).width();
        // Returns with no changes when everything already fits; the zero check also prevents
        // division by zero below.
        if (naturalTotal <= available || naturalTotal == 0) return;

        int x = BROWSER_PADDING;
        int remaining = available;
        for (int i = 0; i < count; i++) {
            WidgetButton button = buttons.get(i);
            // The last button takes the remainder, absorbing rounding loss: widths 60, 40 in 50
            // give 30, then 20.
            int width = i == count - 1
                    ? remaining
                    : button.width() * available / naturalTotal;
            button.setBounds(x, button.y(), width, button.height());
            x += width + BUTTON_GAP;
            remaining -= width;
        }
    }

    /**
     * Draws the results panel background and, when the list is empty and loading or
     * without results, a centered message (with a loading animation or an empty hint).
     */
    public static void panel(RenderContext ctx, int screenWidth, int screenHeight,
                             BlueprintListModel.State state, boolean empty) {
        int y = Geometry.browserListY(screenWidth);
        int width = Geometry.listWidth(screenWidth);
        int height = Geometry.browserListHeight(screenWidth, screenHeight);
        if (height <= 0) return;
        // Panel box drawn one pixel out on each side of the list area.
        ctx.fill(9, y - 1, width + 2, height + 2, Color.LIST_PANEL_BG);
        ctx.outline(9, y - 1, width + 2, height + 2, Color.LIST_PANEL_BORDER);
        // A message appears only for an empty list, a panel at least 48 tall, and a LOADING or
        // EMPTY state.
        if (!empty || height < 48 || state != BlueprintListModel.State.LOADING
                && state != BlueprintListModel.State.EMPTY) return;

        int centerY = y + height / 2;
        int centerX = BROWSER_PADDING + width / 2;
        String key = state == BlueprintListModel.State.LOADING
                ? "netschematic.browser.footer.loading"
                : "netschematic.browser.footer.empty";
        String text = TextLayout.ellipsize(ctx, Strings.tr(key), Math.max(0, width - 24));
        ctx.drawText(text, centerX - ctx.textWidth(text) / 2,
                centerY - 4, Color.TEXT_DIM, false);

        if (state == BlueprintListModel.State.LOADING) {
            // Advances one dot every 120 ms, cycling through four phases (0 to 3).
            int phase = (int) ((System.nanoTime() / 120_000_000L) & 3L);
            for (int i = 0; i < 4; i++) {
                int x = centerX - 10 + i * 6;
                ctx.fill(x, centerY - 20, 3, 3,
                        i == phase ? Color.ACCENT : 0xFF3B4D5B);
            }
        } else {
            String hint = TextLayout.ellipsize(ctx, Strings.tr("netschematic.browser.empty.hint"),
                    Math.max(0, width - 24));
            ctx.drawText(hint, centerX - ctx.textWidth(hint) / 2,
                    centerY + 12, Color.TEXT_DISABLED, false);
        }
    }

    /**
     * The footer status strip: a divider line, progress text on the left and an optional
     * message right-anchored in the given color.
     */
    public static void status(RenderContext ctx, int screenWidth, int screenHeight,
                              String progress, String outcome, int outcomeColor) {
        int y = Geometry.statusBarY(screenHeight);
        int innerWidth = Math.max(0, screenWidth - BROWSER_PADDING * 2);
        ctx.fill(0, y - 1, screenWidth, 1, Color.SEPARATOR);
        boolean hasOutcome = outcome != null && !outcome.isEmpty();
        // With an outcome, the progress text is capped at half the width so the right message
        // keeps room.
        String leadingText = TextLayout.ellipsize(ctx, progress,
                hasOutcome ? innerWidth / 2 : innerWidth);
        ctx.drawText(leadingText, BROWSER_PADDING, y + 2,
                Color.TEXT_DIM, true);
        if (!hasOutcome) return;

        String text = TextLayout.ellipsize(ctx, outcome,
                Math.max(0, innerWidth - ctx.textWidth(leadingText) - 12));
        ctx.drawText(text, screenWidth - BROWSER_PADDING - ctx.textWidth(text),
                y + 2, outcomeColor, true);
    }
}
