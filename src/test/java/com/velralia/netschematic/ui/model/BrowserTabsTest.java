/*
 * Exercises BlueprintListModel against the MCS replacement without the game, sharing one server
 * and one core on a temporary folder across all tests. Each load switches a fresh model to a
 * source and drains the core, so the fetch has finished before any assertion. The tests cover the
 * standard public tabs with load-more paging, search and format filters, numbered-page paging and
 * a rejected sort.
 */
package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.model.BlueprintQuery;
import com.velralia.netschematic.core.platform.Platforms;
import com.velralia.netschematic.ui.async.PlatformDispatcher;
import com.velralia.netschematic.ui.model.source.PublicBlueprintSource;
import mcsreplacement.McsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The browser's public tabs, search and format filter through BlueprintListModel, against the MCS replacement. */
class BrowserTabsTest {
    static McsServer server;
    static NetSchematicCore core;
    @TempDir static Path game;

    @BeforeAll
    static void start() throws Exception {
        server = McsFixture.start();
        core = McsFixture.core(server, new Platforms.Standalone(game), "", "");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static BlueprintListModel load(BlueprintSource source) throws Exception {
        // Every load gets its own model and dispatcher over the core's platform; after the drain
        // the first page has either arrived or failed.
        BlueprintListModel model = new BlueprintListModel(new PlatformDispatcher(core.platform()));
        model.switchTo(source);
        McsFixture.drain(core);
        return model;
    }

    /**
     * A set counts a repeated card once, so comparing its size with model.size() exposes
     * duplicates.
     */
    private static Set<String> ids(BlueprintListModel model) {
        Set<String> ids = new HashSet<>();
        for (BlueprintCard card : model.cards()) ids.add(card.id);
        return ids;
    }

    @Test
    void publicTabsLoadAndLoadMoreReachesTheSecondPage() throws Exception {
        // With false the tabs are unrestricted; passing true, as the search test does, yields only
        // litematica cards.
        List<BlueprintSource> tabs = BlueprintSources.standardTabs(core.client(), core.config().pageSize, false);
        assertEquals(BlueprintSources.TAB_LATEST, tabs.get(0).id());
        // Only the first two tabs, latest and popular, are paged here: the sample data gives 27
        // cards, 20 on the first page and 7 after loadMore.
        for (BlueprintSource tab : tabs.subList(0, 2)) {
            BlueprintListModel model = load(tab);
            assertEquals(BlueprintListModel.State.LOADED, model.state());
            assertEquals(20, model.size());
            assertTrue(model.hasMore());
            model.loadMore();
            McsFixture.drain(core);
            assertEquals(27, model.size(), tab.id());
            assertEquals(27, ids(model).size(), "no card twice");
            assertFalse(model.hasMore());
        }
        BlueprintListModel latest = load(tabs.get(0));
        assertEquals("bp-0027", latest.cardAt(0).id);
        BlueprintListModel popular = load(tabs.get(1));
        // Popular must never increase in download count from one card to the next across its first
        // page.
        for (int i = 1; i < popular.size(); i++) {
            assertTrue(popular.cardAt(i - 1).downloadCount >= popular.cardAt(i).downloadCount);
        }
        // The third tab holds only featured cards, six of them, on a single page.
        BlueprintListModel featured = load(tabs.get(2));
        assertEquals(6, featured.size());
        assertFalse(featured.hasMore());
        assertTrue(featured.cards().stream().allMatch(c -> c.featured));
    }

    @Test
    void searchAndFormatFilterNarrowTheList() throws Exception {
        BlueprintSource latest = BlueprintSources.standardTabs(core.client(), 20, false).get(0);
        assertEquals(Set.of("bp-0024", "bp-0008", "bp-0002"), ids(load(latest.withSearch("tower"))));
        BlueprintListModel create = load(latest.withFormat("create"));
        assertEquals(Set.of("bp-0004", "bp-0010", "bp-0016"), ids(create));
        assertTrue(create.cards().stream().allMatch(c -> "create".equals(c.format)));
        // Search and format combine: tower alone gives three cards, and tower with world_edit
        // leaves one.
        assertEquals(Set.of("bp-0024"), ids(load(latest.withSearch("tower").withFormat("world_edit"))));
        BlueprintListModel none = load(latest.withSearch("no such blueprint"));
        // A search with no hits ends in EMPTY rather than LOADED.
        assertEquals(BlueprintListModel.State.EMPTY, none.state());
        BlueprintListModel litematica = load(BlueprintSources.standardTabs(core.client(), 20, true).get(0));
        assertTrue(litematica.cards().stream().allMatch(c -> c.litematica));
    }

    @Test
    void numberedPagesContinueWithPageTokens() throws Exception {
        // A source started at page 1 uses numbered pages. With limit 10 and 27 cards, two loadMore
        // calls fetch pages 2 and 3 (10 + 10 + 7), after which hasMore is false and a page=3
        // request was sent.
        BlueprintListModel model = load(new PublicBlueprintSource(core.client(), "paged", "paged",
                new BlueprintQuery().page(1).limit(10)));
        for (int i = 0; i < 2; i++) {
            assertTrue(model.hasMore());
            model.loadMore();
            McsFixture.drain(core);
        }
        assertEquals(27, ids(model).size());
        assertFalse(model.hasMore());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("page=3")));
    }

    @Test
    void aRejectedQueryEndsInTheErrorState() throws Exception {
        // An unknown sort is refused by the service; the model keeps the error, whose message
        // carries the INVALID_REQUEST code.
        BlueprintListModel model = load(new PublicBlueprintSource(core.client(), "bad", "bad",
                new BlueprintQuery().sort("sideways")));
        assertEquals(BlueprintListModel.State.ERROR, model.state());
        assertTrue(model.error().getMessage().contains("INVALID_REQUEST"), model.error().getMessage());
    }
}
