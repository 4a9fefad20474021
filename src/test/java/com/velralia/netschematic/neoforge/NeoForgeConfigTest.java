/*
 * Drives the launched NeoForge client from the blueprint browser into the config screen, then
 * enters, saves and verifies the sample key. It checks the verified status and that the key
 * reached config/netschematic.json. Back then returns to the same browser instance, and after its
 * reload the favourites and owned tabs list 5 and 8 entries.
 */
package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.widget.WidgetButton;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.velralia.netschematic.neoforge.NeoForgeGame.*;
import static org.junit.jupiter.api.Assertions.*;

/** The NeoForge API key screen reached from the browser: a verified key is saved and Back unlocks the account tabs. */
class NeoForgeConfigTest {

    @Test
    void aVerifiedKeyIsSavedAndBackUnlocksFavouritesAndOwnBlueprints() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        assertTrue(browser.tabBarForTesting().tab("owned").isLocked());
        // Element 2 is the third bottom-bar button; the cast on the next line fails unless that
        // button opens the config screen.
        click(browser.bottomButtonBoundsForTesting().get(2));
        ScreenNetSchematicConfig config = (ScreenNetSchematicConfig) MC.screen;

        click(config.keyFieldForTesting());
        type(McsFixture.LIN_KEY);
        click(config.saveButtonForTesting());
        // Saving verifies the key in the background, so the status is read only after verifying
        // has ended.
        await("verified", () -> !config.isVerifying());
        assertEquals(Strings.tr("netschematic.config.valid"), config.statusText());
        String saved = new String(Files.readAllBytes(GAME_DIR.resolve("config/netschematic.json")), StandardCharsets.UTF_8);
        assertTrue(saved.contains(McsFixture.LIN_KEY));

        WidgetButton back = config.buttonsForTesting().stream()
                .filter(b -> b.label().equals(Strings.tr("netschematic.button.back"))).findFirst().get();
        click(back);
        assertSame(browser, MC.screen);
        // Returning to the browser reloads its model; waiting here keeps the tab clicks below from
        // running against a model that is still loading.
        await("reloaded", () -> !browser.modelForTesting().isLoading());
        clickTab(browser, browser.tabBarForTesting(), "favourites");
        assertEquals(5, browser.listForTesting().entryCount());
        clickTab(browser, browser.tabBarForTesting(), "owned");
        assertEquals(8, browser.listForTesting().entryCount());
        // The server is shared by the whole JVM, so this only checks that some account-blueprints
        // request was made, not how many.
        assertTrue(requests("/account/blueprints") > 0);
    }
}
