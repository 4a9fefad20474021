/*
 * Hosts the shared API-key form as a full screen: the constructor builds one form with a
 * clipboard, a Back callback and a text-width function, and init lays it out and attaches it to
 * the root. Back and Escape return to the recorded origin screen, or to a fresh blueprint browser
 * when none was set. When the screen is removed, the form is cancelled. The package-private
 * accessors expose the form's field, buttons and status, and let callers swap the probe factory.
 */
package com.velralia.netschematic.fabric;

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

import net.minecraft.client.gui.screens.Screen;

/**
 * The API-key screen. A thin wrapper over the shared {@link ApiKeySettings} form;
 * this class owns the screen layout and the close/back navigation.
 */
final class ScreenNetSchematicConfig extends NetSchematicScreen
{
    private final NetSchematicCore core;
    private final FabricPreviewCache previews;
    private final DownloadTracker downloads;
    private final ApiKeySettings form;
    private Screen origin;

    /**
     * The form keeps the same instance for the screen's whole life, so its state survives
     * re-layout on resize.
     */
    ScreenNetSchematicConfig(final NetSchematicCore core, final FabricPreviewCache previews, final DownloadTracker downloads)
    {
        super(Strings.tr("netschematic.config.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        // The width function falls back to 6 pixels per character while no font is attached, so
        // "abcd" measures 24.
        this.form = new ApiKeySettings(core, new FabricClipboard(), this::goBack,
            text -> this.font == null ? text.length() * 6 : this.font.width(text));
    }

    @Override
    protected void init()
    {
        // Clearing first keeps repeated init calls, such as on resize, from adding the form a
        // second time.
        root.clear();
        this.form.layout(this.width, this.height);
        root.add(this.form);
    }

    private void goBack()
    {
        // With no client attached there is nowhere to switch to, so the screen only closes.
        if (this.minecraft == null)
        {
            onClose();
            return;
        }
        // The new browser reuses this screen's core, preview cache and download tracker.
        this.minecraft.setScreen(this.origin != null ? this.origin
            : new ScreenBlueprintBrowser(this.core, this.previews, this.downloads));
    }

    /** Records where Back/Escape should return to. Returns {@code this} for chaining. */
    ScreenNetSchematicConfig setOrigin(final Screen origin)
    {
        // A null origin is allowed and makes goBack build a new browser.
        this.origin = origin;
        return this;
    }

    @Override
    public void removed()
    {
        // The form is cancelled before the superclass handles removal.
        this.form.cancel();
        super.removed();
    }

    @Override
    public boolean isPauseScreen()
    {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    // ----- test seams -----

    WidgetTextField keyFieldForTesting()
    {
        return this.form.field();
    }

    WidgetButton saveButtonForTesting()
    {
        // The save button is the form's verify button.
        return this.form.verifyButton();
    }

    boolean isVerifying()
    {
        return this.form.isVerifying();
    }

    String statusText()
    {
        return this.form.status();
    }

    int statusColor()
    {
        return this.form.statusColor();
    }

    void typeKeyAndSave(final String key)
    {
        // The text is set before verifyAndSave runs, so the verification sees the typed key.
        this.form.field().setText(key);
        this.form.verifyAndSave();
    }

    ScreenNetSchematicConfig setProbeFactory(final Function<NetSchematicConfig, McsClient> factory)
    {
        this.form.setProbeFactory(factory);
        return this;
    }

    List<WidgetButton> buttonsForTesting()
    {
        return this.form.buttons();
    }
}
