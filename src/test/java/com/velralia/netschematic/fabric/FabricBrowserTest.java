/*
 * Drives the blueprint browser inside a running Fabric client through FabricGame's static helpers.
 * The screen is opened and then clicked, scrolled, typed into and keyed as the game window would,
 * and each step runs client frames until the list model settles. The tests check paging and
 * thumbnails, tab and format filters, local then server search, and the bottom buttons plus
 * Escape.
 */
package com.velralia.netschematic.fabric;

import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.widget.WidgetTabBar;
import com.velralia.netschematic.ui.widget.list.BlueprintListEntry;
import com.velralia.netschematic.ui.widget.list.WidgetList;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Locale;

import static com.velralia.netschematic.fabric.FabricGame.*;
import static org.junit.jupiter.api.Assertions.*;

/** The browser as the game shows it: opened by the key, driven by clicks, wheel, typing and keys. */
class FabricBrowserTest {

    static void clickTab(ScreenBlueprintBrowser browser, WidgetTabBar bar, String id) {
        WidgetTabBar.Tab tab = bar.tab(id);
        // The click lands in the middle of the tab's own span on the bar's vertical centre; the
        // test then runs frames until the first page is in and no load is pending.
        click(tab.tabX() + tab.tabWidth() / 2.0, bar.y() + bar.height() / 2.0);
        BlueprintListModel model = browser.modelForTesting();
        await(id, () -> model.isFirstPageLoaded() && !model.isLoading());
    }

    @Test
    void theKeyOpensTheBrowserWithThumbnailsAndTheWheelLoadsTheNextPage() {
        ScreenBlueprintBrowser browser = openBrowser();
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        assertEquals(20, list.entryCount());
        BlueprintCard first = list.entryAt(0).card();
        // The thumbnail counts as loaded once the texture manager has a texture for the first
        // card's id and version.
        await("thumbnail", () -> MC.getTextureManager().getTexture(FabricPreviewCache.textureId(first.id, first.versionNumber)) != null);
        await("second page", () -> {
            // Each poll scrolls down again in case an earlier scroll came before the list could
            // act on it; 27 entries are the first page of 20 plus a second page of 7.
            MC.screen.mouseScrolled(list.x() + 40, list.y() + 20, 0, -3);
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
        for (int i = 1; i < popular.size(); i++) {
            assertTrue(popular.get(i - 1).downloadCount >= popular.get(i).downloadCount);
        }
        clickTab(browser, browser.tabBarForTesting(), "featured");
        assertFalse(model.cards().isEmpty());
        assertTrue(model.cards().stream().allMatch(c -> c.featured));
        clickTab(browser, browser.tabBarForTesting(), "latest");

        click(browser.searchFieldForTesting());
        type("stone");
        // Typing filters the cards already loaded on the spot, by title and author, before the
        // server search answers.
        assertTrue(list.entryCount() > 0 && list.entryCount() < 20, "filtered locally at once");
        list.entries().forEach(e -> assertTrue((e.card().title + e.card().authorName).toLowerCase(Locale.ROOT).contains("stone")));
        await("server search", () -> "stone".equals(model.source().searchKeyword()) && !model.isLoading());
        // requests counts server requests carrying the q parameter, which shows the search also
        // went to the server.
        assertTrue(requests("q=stone") > 0);

        key(4, 2);   // control+A
        key(42, 0);  // backspace
        clickTab(browser, browser.filterBarForTesting(), "create");
        await("unfiltered search", () -> model.source().searchKeyword() == null || model.source().searchKeyword().isEmpty());
        assertFalse(model.cards().isEmpty());
        assertTrue(model.cards().stream().allMatch(c -> "create".equals(c.format)));
    }

    @Test
    void refreshUploadEscapeAndCloseWork() {
        ScreenBlueprintBrowser browser = openBrowser();
        List<int[]> buttons = browser.bottomButtonBoundsForTesting();
        long revision = browser.modelForTesting().revision();
        click(buttons.get(0)[0] + 5, buttons.get(0)[1] + 5);
        await("refresh", () -> browser.modelForTesting().revision() != revision && !browser.modelForTesting().isLoading());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The upload button's effect shows only as printed output, so stdout is swapped for a
        // buffer and restored in finally even if the click throws.
        System.setOut(new PrintStream(printed, true));
        try {
            click(buttons.get(1)[0] + 5, buttons.get(1)[1] + 5);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(SERVER.baseUrl() + "/upload"));

        click(browser.searchFieldForTesting());
        // The first Escape only unfocuses the search field; the second one closes the screen.
        key(41, 0);
        assertSame(browser, MC.screen, "Escape first leaves the text field");
        assertFalse(browser.searchFieldForTesting().isFocused());
        key(41, 0);
        assertNull(MC.screen);

        // The close button is the last bound, found by using the index from the first screen's
        // button list on the newly opened screen.
        int[] close = openBrowser().bottomButtonBoundsForTesting().get(buttons.size() - 1);
        click(close[0] + 5, close[1] + 5);
        assertNull(MC.screen);
    }
}
