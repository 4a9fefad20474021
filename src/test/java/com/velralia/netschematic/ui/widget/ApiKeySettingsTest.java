/*
 * Tests ApiKeySettings outside the game against a shared MCS replacement, with each test building
 * its own core on a fresh temporary folder. A typed key is verified by an authenticated favourites
 * request and, on success, stored in the core's config and its settings file; the account tabs
 * then list favourites and owned blueprints. A wrong key is reported with the service's code and
 * not stored, while a malformed one is refused before any request.
 */
package com.velralia.netschematic.ui.widget;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platforms;
import com.velralia.netschematic.ui.async.PlatformDispatcher;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.model.BlueprintSource;
import com.velralia.netschematic.ui.model.BlueprintSources;
import mcsreplacement.McsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The API key panel's verify-and-save against the MCS replacement, and the account tabs it unlocks. */
class ApiKeySettingsTest {
    static McsServer server;

    @BeforeAll
    static void start() throws Exception {
        server = McsFixture.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static ApiKeySettings panel(NetSchematicCore core, String typed) {
        // The panel gets a no-op clipboard, an empty callback and a width of 6 pixels per
        // character, and is laid out at 320x240 before its field is filled.
        ApiKeySettings settings = new ApiKeySettings(core, Clipboard.NOOP, () -> { }, text -> 6 * text.length());
        settings.layout(320, 240);
        settings.field().setText(typed);
        return settings;
    }

    private static BlueprintListModel load(NetSchematicCore core, BlueprintSource source) throws Exception {
        BlueprintListModel model = new BlueprintListModel(new PlatformDispatcher(core.platform()));
        model.switchTo(source);
        McsFixture.drain(core);
        return model;
    }

    @Test
    void aValidKeyIsSavedAndUnlocksFavouritesAndOwnBlueprints(@TempDir Path game) throws Exception {
        NetSchematicCore core = McsFixture.core(server, new Platforms.Standalone(game), "", "");
        // The key is padded with spaces; the assertions below show it is stored trimmed.
        ApiKeySettings settings = panel(core, "  " + McsFixture.LIN_KEY + " ");
        settings.verifyAndSave();
        McsFixture.drain(core);
        assertFalse(settings.isVerifying());
        assertEquals(Strings.tr("netschematic.config.valid"), settings.status());
        // The last request the server saw must be the verifying one: favourites with limit 1, sent
        // with authentication.
        assertTrue(server.requests().get(server.requests().size() - 1).endsWith("/account/favourites?limit=1 +auth"));
        assertEquals(McsFixture.LIN_KEY, core.config().apiKey);
        // A second core built on the same platform reads the settings afresh, showing the key was
        // written out and not only held in memory.
        assertEquals(McsFixture.LIN_KEY, new NetSchematicCore(core.platform()).config().apiKey, "written to the settings file");

        List<BlueprintSource> tabs = BlueprintSources.standardTabs(core.client(), core.config().pageSize, false);
        // Index 3 is the favourites tab and index 4 the owned list.
        BlueprintListModel favourites = load(core, tabs.get(3));
        assertEquals(BlueprintSources.TAB_FAVOURITES, tabs.get(3).id());
        assertEquals(5, favourites.size());
        assertEquals("bp-0022", favourites.cardAt(0).id, "newest favourite first");
        // bp-0031 is still listed among favourites but marked unavailable.
        BlueprintCard gone = favourites.cards().stream().filter(c -> c.id.equals("bp-0031")).findFirst().get();
        assertFalse(gone.available);

        BlueprintListModel owned = load(core, tabs.get(4));
        assertEquals(8, owned.size());
        assertTrue(owned.cards().stream().anyMatch(c -> Strings.tr("netschematic.card.status.private").equals(c.statusBadge)));
        assertTrue(owned.cards().stream().anyMatch(c -> Strings.tr("netschematic.card.status.pending").equals(c.statusBadge)));
        // Search and format filters also apply to the owned tab, where one of the eight cards
        // matches both.
        assertEquals(1, load(core, tabs.get(4).withSearch("村").withFormat("world_edit")).size());
    }

    @Test
    void aWrongKeyIsReportedAndAMalformedOneNeverLeaves(@TempDir Path game) throws Exception {
        NetSchematicCore core = McsFixture.core(server, new Platforms.Standalone(game), "", "");
        ApiKeySettings wrong = panel(core, "mcs_sample_nobody_0000");
        wrong.verifyAndSave();
        McsFixture.drain(core);
        // The status carries the service's AUTH_REQUIRED code, and the key stays empty.
        assertEquals(Strings.tr("netschematic.config.invalid_key", "AUTH_REQUIRED"), wrong.status());
        assertEquals("", core.config().apiKey);

        int before = server.requests().size();
        // A key containing a space is refused locally: verifying ends at once, the status reports
        // it as malformed, and the request count shows nothing reached the server.
        ApiKeySettings malformed = panel(core, "two words");
        malformed.verifyAndSave();
        assertFalse(malformed.isVerifying());
        assertEquals(Strings.tr("netschematic.config.malformed_key"), malformed.status());
        McsFixture.drain(core);
        assertEquals(before, server.requests().size());
        assertEquals("", core.config().apiKey);
    }
}
