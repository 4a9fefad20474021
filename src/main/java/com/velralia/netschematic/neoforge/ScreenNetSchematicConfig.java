package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.NetSchematicConfig;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.ui.download.DownloadTracker;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.widget.ApiKeySettings;
import com.velralia.netschematic.ui.widget.WidgetButton;
import com.velralia.netschematic.ui.widget.WidgetTextField;

import java.util.List;
import java.util.function.Function;

/**
 * Config screen for the NetSchematic UI, where the user enters an API key.
 *
 * <p>The view is a thin adapter over {@link ApiKeySettings} (the widget-based
 * form): this class hosts it in the root container and memorises the screen
 * to return to when the form is done.</p>
 */
final class ScreenNetSchematicConfig extends NetSchematicScreen {

    private final NetSchematicCore core;
    private final NeoForgePreviewCache previews;
    private final DownloadTracker downloads;
    private final ApiKeySettings form;
    private NetSchematicScreen origin;

    ScreenNetSchematicConfig(NetSchematicCore core, NeoForgePreviewCache previews, DownloadTracker downloads) {
        super(Strings.tr("netschematic.config.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        // The width function falls back to six units per character while font is still null, so
        // the form can be measured before the screen is initialised.
        this.form = new ApiKeySettings(core, new NeoForgeClipboard(),
                this::goBack, text -> font == null ? text.length() * 6 : font.width(text));
    }

    @Override protected void init() {
        // init runs again on every resize, so the root is cleared first; without it the form would
        // be added twice.
        root.clear();
        // The form is laid out against the current screen size before it is added.
        form.layout(width, height);
        root.add(form);
    }

    /** Returns to the screen this one was pushed over, or to a new blueprint
     *  browser when none was recorded. Without a Minecraft instance the screen
     *  just closes. */
    private void goBack() {
        // With no Minecraft instance there is no gui to switch screens on, so the screen only
        // closes.
        if (getMinecraft() == null) {
            onClose();
            return;
        }
        // A null origin means setOrigin was never called or was given null; a fresh browser is
        // then built from the same core, previews and downloads.
        getMinecraft().setScreen(origin != null ? origin : new ScreenBlueprintBrowser(core, previews, downloads));
    }

    /** Records the screen {@link #goBack()} returns to; {@code null} falls back
     *  to the blueprint browser. */
    ScreenNetSchematicConfig setOrigin(NetSchematicScreen origin) {
        this.origin = origin;
        return this;
    }

    @Override public void removed() {
        // The form is cancelled before the superclass teardown so that work it started does not
        // outlive the screen.
        form.cancel();
        super.removed();
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    public boolean isPauseScreen() { return false; }

    /** Test seam: the key field of the form. */
    WidgetTextField keyFieldForTesting() {
        return form.field();
    }

    /** Test seam: the verify-and-save button of the form. */
    WidgetButton saveButtonForTesting() {
        return form.verifyButton();
    }

    /** Test seam: whether a key verification is in progress. */
    boolean isVerifying() {
        return form.isVerifying();
    }

    /** Test seam: returns the visible status text as the user would see it. */
    String statusText() {
        return form.status();
    }

    /** Color of the status line. */
    int statusColor() {
        return form.statusColor();
    }

    /** Test seam: sets the text-field text and triggers the verify-and-save flow. */
    void typeKeyAndSave(String key) {
        // The text is set straight on the field and then the same verify-and-save entry point as
        // the button is called.
        form.field().setText(key);
        form.verifyAndSave();
    }

    /** Test seam: injects the factory for the client used to probe the key. */
    ScreenNetSchematicConfig setProbeFactory(Function<NetSchematicConfig, McsClient> factory) {
        form.setProbeFactory(factory);
        return this;
    }

    /** Test seam: the widget-based buttons the form placed. */
    List<WidgetButton> buttonsForTesting() {
        return form.buttons();
    }
}
