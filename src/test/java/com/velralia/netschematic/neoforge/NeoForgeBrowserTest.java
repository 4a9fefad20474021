/*
 * Drives the NeoForge browser through the shared NeoForgeGame helpers. The first test expects a
 * first page of 20 rows, a loaded thumbnail texture and 27 rows once the wheel has loaded the next
 * page. The second checks tab ordering and flags, a local then server search for "bridge",
 * clearing the field, and the world_edit filter. The third uses the bottom buttons to refresh,
 * print the upload address and close, and checks that Escape first leaves the search field and
 * then closes the screen.
 */
package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.widget.list.BlueprintListEntry;
import com.velralia.netschematic.ui.widget.list.WidgetList;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import static com.velralia.netschematic.neoforge.NeoForgeGame.*;
import static org.junit.jupiter.api.Assertions.*;

/** The NeoForge browser as the game shows it: opened by the key, driven by clicks, wheel, typing and keys. */
class NeoForgeBrowserTest {

    @Test
    void theKeyOpensTheBrowserWithThumbnailsAndTheWheelLoadsTheNextPage() {
        ScreenBlueprintBrowser browser = openBrowser();
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        assertEquals(20, list.entryCount());
        BlueprintCard first = list.entryAt(0).card();
        await("thumbnail", () -> MC.getTextureManager().getTexture(NeoForgePreviewCache.textureId(first.id, first.versionNumber)) != null);
        await("second page", () -> {
            MC.screen.mouseScrolled(list.x() + 40, list.y() + 20, 0, -3);
            // Each await pass scrolls down by 3 until the list holds 27 rows, which means the
            // server's second page adds 7.
            return list.entryCount() == 27;
        });
    }

    @Test
    void tabsTypingAndFormatFiltersChangeWhatIsListed() {
        ScreenBlueprintBrowser browser = openBrowser();
        BlueprintListModel model = browser.modelForTesting();
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        clickTab(browser, browser.tabBarForTesting(), "popular");
        List<BlueprintCard> popular = model.cards();
        // The popular tab is ordered by downloadCount, largest first; equal neighbours pass.
        for (int i = 1; i < popular.size(); i++) {
            assertTrue(popular.get(i - 1).downloadCount >= popular.get(i).downloadCount);
        }
        clickTab(browser, browser.tabBarForTesting(), "featured");
        assertTrue(!model.cards().isEmpty() && model.cards().stream().allMatch(c -> c.featured));
        clickTab(browser, browser.tabBarForTesting(), "latest");

        click(browser.searchFieldForTesting());
        type("bridge");
        // Typing filters the loaded rows at once, before any server reply, so fewer than the first
        // page's 20 remain.
        assertTrue(list.entryCount() > 0 && list.entryCount() < 20, "filtered locally at once");
        list.entries().forEach(e -> assertTrue((e.card().title + e.card().authorName).toLowerCase(Locale.ROOT).contains("bridge")));
        await("server search", () -> "bridge".equals(model.source().searchKeyword()) && !model.isLoading());
        assertTrue(requests("q=bridge") > 0);

        key(4, 2);   // control+A
        key(42, 0);  // backspace
        clickTab(browser, browser.filterBarForTesting(), "world_edit");
        // With the field emptied, the world_edit filter reloads with an empty or null search
        // keyword, and every card must have that format.
        await("unfiltered search", () -> model.source().searchKeyword() == null || model.source().searchKeyword().isEmpty());
        assertTrue(!model.cards().isEmpty() && model.cards().stream().allMatch(c -> "world_edit".equals(c.format)));
    }

    @Test
    void refreshUploadEscapeAndCloseWork() {
        ScreenBlueprintBrowser browser = openBrowser();
        List<int[]> buttons = browser.bottomButtonBoundsForTesting();
        long revision = browser.modelForTesting().revision();
        // The bottom buttons are used by position: 0 refreshes, 1 prints the upload address and
        // the last one closes.
        click(buttons.get(0));
        await("refresh", () -> browser.modelForTesting().revision() != revision && !browser.modelForTesting().isLoading());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // This PrintStream uses the platform's default charset, and printed.toString decodes with
        // the same charset.
        System.setOut(new PrintStream(printed, true));
        try {
            click(buttons.get(1));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(SERVER.baseUrl() + "/upload"));

        click(browser.searchFieldForTesting());
        key(41, 0);
        assertSame(browser, MC.screen, "Escape first leaves the text field");
        // The first Escape only unfocuses the search field; the second closes the browser.
        key(41, 0);
        assertNull(MC.screen);

        // The close button is found by the earlier list's size, so a freshly opened browser must
        // have the same number of bottom buttons.
        click(openBrowser().bottomButtonBoundsForTesting().get(buttons.size() - 1));
        assertNull(MC.screen);
    }
}
