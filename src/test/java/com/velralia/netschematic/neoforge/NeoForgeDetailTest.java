/*
 * Checks the NeoForge detail screen and the list rows' download buttons inside the launched game.
 * The first test opens a row's detail in an enlarged window and waits for its data and preview
 * texture. It then checks versions, stats text and material rows, toggles the material list,
 * downloads the current version and goes Back. The second test saves a WorldEdit row into its
 * format folder and copies a Building Gadgets row to the clipboard.
 */
package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.core.model.TrustedAnalysis;
import com.velralia.netschematic.ui.Geometry;
import com.velralia.netschematic.ui.model.DownloadStatus;
import com.velralia.netschematic.ui.render.RenderContext;
import com.velralia.netschematic.ui.render.TextureHandle;
import com.velralia.netschematic.ui.widget.list.BlueprintListEntry;
import com.velralia.netschematic.ui.widget.list.WidgetList;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static com.velralia.netschematic.neoforge.NeoForgeGame.*;
import static org.junit.jupiter.api.Assertions.*;

/** The NeoForge detail page opened from a row, and downloads from the row buttons and the detail buttons. */
class NeoForgeDetailTest {

    /** The texts a frame of the screen's own content draws, in order. */
    static List<String> textsOf(NetSchematicScreen screen) {
        List<String> texts = new ArrayList<>();
        screen.renderContent(new RenderContext() {
            public void fill(int x, int y, int w, int h, int c) { }
            public void outline(int x, int y, int w, int h, int c) { }
            public void drawText(String t, int x, int y, int c, boolean s) { texts.add(t); }
            // Text is measured as six pixels per character with a 9-pixel font, so layout stays
            // fixed without a real font; only drawText is recorded, so fills, images and scissors
            // leave no trace.
            public int textWidth(String t) { return t.length() * 6; }
            public int fontHeight() { return 9; }
            public void blit(TextureHandle t, int x, int y, int w, int h) { }
            public void pushScissor(int x, int y, int w, int h) { }
            public void popScissor() { }
            public void drawTooltip(List<String> lines, int x, int y) { }
            public Object nativeContext() { return null; }
        }, 0, 0, 0f);
        return texts;
    }

    @Test
    void aRowOpensTheDetailWithPreviewStatsMaterialsAndVersionsAndDownloadsTheCurrentVersion() throws Exception {
        // The window is enlarged to 640x400 at GUI scale 1 for the detail layout; the finally
        // block puts back 480x270 at scale 2 because every test in this JVM shares one game.
        MC.resize(640, 400, 1);
        try {
            ScreenBlueprintBrowser browser = openBrowser();
            WidgetList<BlueprintListEntry> list = browser.listForTesting();
            // A click inside the first row opens its detail; the cast below fails if any other
            // screen opened.
            click(list.x() + 60, list.y() + list.rowTop(0) + 6);
            ScreenBlueprintDetail detail = (ScreenBlueprintDetail) MC.screen;
            await("detail", () -> !detail.isLoading());
            // The preview is fetched in the background and registered under an id built from the
            // card id and version number; until then the texture manager returns null.
            await("preview", () -> MC.getTextureManager().getTexture(
                    NeoForgePreviewCache.textureId(detail.card.id, detail.card.versionNumber)) != null);
            assertTrue(detail.versionListForTesting().entryCount() > 0);
            assertTrue(textsOf(detail).contains("尺寸"), "stats");

            // Collapsed, the rows are the top materials by count, whatever order the service sent.
            TrustedAnalysis analysis = detail.detailForTesting().trustedAnalysis;
            // The expected order is the analysis's materials sorted by count, largest first.
            List<String> byCount = analysis.materials().stream()
                    .sorted(Comparator.comparingLong((TrustedAnalysis.Material m) -> m.count).reversed())
                    .map(m -> m.blockId).collect(Collectors.toList());
            // Reversing the materials in place and re-applying the same detail shows that the
            // screen sorts by count itself rather than keeping the order it was given.
            Collections.reverse(analysis.materials);
            detail.applyLoaded(detail.detailForTesting(), Collections.emptyList(), null);
            int rows = detail.materialRowsForTesting();
            assertTrue(rows > 0);
            // Filtering the drawn texts down to material ids keeps their draw order. That order
            // must equal the first rows ids of the count order; with 3 visible rows, for example,
            // the three largest counts appear top to bottom.
            assertEquals(byCount.subList(0, rows), textsOf(detail).stream().filter(byCount::contains).collect(Collectors.toList()));

            // The toggle is hit 22 pixels in from the right end of a list starting at x 10, 3
            // pixels below the y at layout index 0. Index 7 is nonzero only while the list is
            // expanded.
            int toggleX = 10 + Geometry.listWidth(detail.width) - 22;
            click(toggleX, detail.computeLayoutForTesting()[0] + 3);
            assertTrue(detail.computeLayoutForTesting()[7] > 0, "expanded material list");
            click(toggleX, detail.computeLayoutForTesting()[0] + 3);
            assertEquals(0, detail.computeLayoutForTesting()[7]);

            // Both buttons are clicked 10 pixels below the top of the button bar: x 134 must hit
            // download and x 40 Back, as the assertions that follow require.
            int buttonY = Geometry.buttonBarY(detail.height) + 10;
            click(10 + 64 + 60, buttonY);
            // The download is named after the card title with .litematic under the game's
            // schematics folder; the test polls until that file exists.
            await("download", () -> Files.exists(GAME_DIR.resolve("schematics").resolve(detail.card.title + ".litematic")));
            click(40, buttonY);
            assertSame(browser, MC.screen, "Back returns to the browser");
        } finally {
            MC.resize(480, 270, 2);
        }
    }

    @Test
    void rowButtonsDownloadIntoTheFormatFolderOrCopyABuildingGadgetsBlueprint() {
        ScreenBlueprintBrowser browser = openBrowser();
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        clickTab(browser, browser.filterBarForTesting(), "world_edit");
        BlueprintListEntry edit = list.entryAt(0);
        // After the world_edit filter, downloading the first row must leave exactly one file in
        // config/worldedit/schematics.
        click(edit.downloadButtonBounds());
        await("saved", () -> edit.downloadStatus().phase == DownloadStatus.Phase.DONE);
        assertEquals(1, new File(GAME_DIR.toFile(), "config/worldedit/schematics").list().length);

        // The clipboard is cleared first, so a non-empty clipboard later can only come from the
        // copy.
        MC.keyboardHandler.setClipboard("");
        clickTab(browser, browser.filterBarForTesting(), "building_gadgets");
        BlueprintListEntry gadgets = list.entryAt(0);
        frame();
        click(gadgets.downloadButtonBounds());
        // A Building Gadgets row ends in the COPIED phase rather than DONE, and the clipboard text
        // is polled separately.
        await("copied", () -> gadgets.downloadStatus().phase == DownloadStatus.Phase.COPIED);
        await("clipboard", () -> !MC.keyboardHandler.getClipboard().isEmpty());
    }
}
