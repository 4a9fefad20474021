/*
 * Shows the API key settings form on its own screen and hands back-navigation and text measuring
 * to an ApiKeySettings instance. m_7856_ lays out the form again from f_96543_ and f_96544_ and
 * re-adds it, and m_7861_ cancels the form before the superclass runs. The remaining
 * package-private methods drive the form directly, either by setting the key text and running
 * verifyAndSave or by swapping the client factory used for probing.
 */
package com.velralia.netschematic.forge;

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

final class ScreenNetSchematicConfig extends NetSchematicScreen {

    private final NetSchematicCore core;
    private final ForgePreviewCache previews;
    private final DownloadTracker downloads;
    private final ApiKeySettings form;
    /**
     * Set through setOrigin; when null, goBack opens a new browser.
     */
    private NetSchematicScreen origin;

    ScreenNetSchematicConfig(NetSchematicCore core,
                             ForgePreviewCache previews,
                             DownloadTracker downloads) {
        super(Strings.tr("netschematic.config.title"));
        this.core = core;
        this.previews = previews;
        this.downloads = downloads;
        // The width function falls back to 6 px per character when f_96547_ is null, so 10
        // characters measure 60.
        this.form = new ApiKeySettings(core, new ForgeClipboard(),
                this::goBack,
                text -> this.f_96547_ == null ? text.length() * 6 : this.f_96547_.m_92895_(text));
    }

    @Override
    protected void m_7856_() {
        this.root.clear();
        this.form.layout(this.f_96543_, this.f_96544_);
        this.root.add(this.form);
    }

    /**
     * Same back logic as the detail screen: m_7379_ when f_96541_ is null, otherwise origin or a
     * fresh browser.
     */
    private void goBack() {
        if (this.f_96541_ == null) {
            this.m_7379_();
            return;
        }
        this.f_96541_.m_91152_(this.origin != null
                ? this.origin
                : new ScreenBlueprintBrowser(this.core, this.previews, this.downloads));
    }

    ScreenNetSchematicConfig setOrigin(NetSchematicScreen value) {
        this.origin = value;
        return this;
    }

    @Override
    public void m_7861_() {
        this.form.cancel();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    WidgetTextField keyFieldForTesting() {
        return this.form.field();
    }

    WidgetButton saveButtonForTesting() {
        return this.form.verifyButton();
    }

    boolean isVerifying() {
        return this.form.isVerifying();
    }

    String statusText() {
        return this.form.status();
    }

    int statusColor() {
        return this.form.statusColor();
    }

    /**
     * Acts like typing the key and pressing save: it fills the field, then runs verifyAndSave.
     */
    void typeKeyAndSave(String key) {
        this.form.field().setText(key);
        this.form.verifyAndSave();
    }

    /**
     * Returns this so it can be chained after construction, like setOrigin.
     */
    ScreenNetSchematicConfig setProbeFactory(Function<NetSchematicConfig, McsClient> factory) {
        this.form.setProbeFactory(factory);
        return this;
    }

    List<WidgetButton> buttonsForTesting() {
        return this.form.buttons();
    }
}
