/*
 * Runs each browser, detail and config job under Forge against one McsFixture server and one
 * temporary game directory for the whole class. launch writes a config pointing at that server
 * before the launcher starts the game. pump drives queued tasks, a tick and a frame until a
 * condition holds or 15 seconds pass. The click helpers aim at the centres of widgets found by
 * bounds or by translated label, and Recorder captures what a frame blits and draws as text. All
 * tests share one game, so each starts from openBrowser, and the detail test sets the window back
 * to 480x270 at scale 2.
 */
package com.velralia.netschematic.forge;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.widget.Widget;
import com.velralia.netschematic.ui.widget.WidgetButton;
import com.velralia.netschematic.ui.widget.WidgetContainer;
import com.velralia.netschematic.ui.widget.WidgetTabBar;
import com.velralia.netschematic.ui.widget.list.BlueprintListEntry;
import com.velralia.netschematic.ui.widget.list.WidgetList;
import mcsreplacement.McsServer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.ForgeClientLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The screen jobs under Forge, as a player does them: the Forge launcher stand-in constructs the
 * {@code @Mod} class from mods.toml, the N key opens the browser, and clicks, wheel, keys and
 * characters go in through the game's input calls (SDL codes, handed on as GLFW codes to the
 * SRG-named overrides).
 */
class ForgeScreensTest {
    @TempDir
    static Path game;
    static McsServer server;
    static Minecraft mc;

    @BeforeAll
    static void launch() throws Exception {
        server = McsFixture.start();
        Files.createDirectories(game.resolve("config"));
        // The config names the server as baseUrl and sets maxRetries to 0 and requestsPerSecond
        // and requestBurst to 1000. It has to exist before ForgeClientLauncher.start, which gets
        // the directory it lives in.
        Files.writeString(game.resolve("config/netschematic.json"), "{\"baseUrl\":\"" + server.baseUrl()
                + "\",\"maxRetries\":0,\"requestsPerSecond\":1000,\"requestBurst\":1000}");
        mc = ForgeClientLauncher.start(game);
    }

    @AfterAll
    static void stop() {
        // The screen is cleared before the server goes down.
        mc.setScreen(null);
        server.stop();
    }

    /** Runs the game loop (tasks, a tick, a frame) until the condition holds. */
    private static void pump(BooleanSupplier until) throws InterruptedException {
        // Each pass sleeps 5 ms, and the condition is checked only after a whole pass of tasks,
        // tick and frame, so work that a tick queues has had a frame too.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            mc.runTasks();
            mc.tick();
            // A mouse position of -1, -1 lies outside the screen.
            mc.renderFrame(-1, -1, 0f);
            if (until.getAsBoolean()) {
                return;
            }
        }
        // fail throws, so a timed-out wait ends the test there.
        fail("timed out");
    }

    /** Presses N in the game and waits for the first page. */
    private static ScreenBlueprintBrowser openBrowser() throws InterruptedException {
        mc.setScreen(null);
        // With no screen open, the key press reaches the game's key mapping, which the following
        // tick handles.
        KeyMapping.click(NetSchematicForge.DEFAULT_OPEN_KEY);
        mc.tick();
        ScreenBlueprintBrowser browser = assertInstanceOf(ScreenBlueprintBrowser.class, mc.screen);
        pump(() -> browser.modelForTesting().isFirstPageLoaded() && !browser.modelForTesting().isLoading());
        return browser;
    }

    private static void click(int x, int y) {
        // Press and release at the same point make one click, both with button number 1.
        mc.screen.mouseClicked(x, y, 1);
        mc.screen.mouseReleased(x, y, 1);
    }

    private static void clickButton(String langKey) {
        // The label searched for is the translated string, so it must match the button's text
        // exactly.
        WidgetButton button = find(((NetSchematicScreen) mc.screen).root, Strings.tr(langKey));
        assertNotNull(button, langKey);
        click(button.x() + button.width() / 2, button.y() + button.height() / 2);
    }

    private static WidgetButton find(WidgetContainer container, String label) {
        for (Widget w : container.children()) {
            // The search is depth first in child order and returns the first match.
            if (w instanceof WidgetButton b && b.label().equals(label)) {
                return b;
            }
            // When a nested container holds the label, it is searched a second time to return the
            // match.
            if (w instanceof WidgetContainer c && find(c, label) != null) {
                return find(c, label);
            }
        }
        return null;
    }

    private static void clickTab(WidgetTabBar bar, String id) {
        WidgetTabBar.Tab tab = bar.tab(id);
        // Aims at the tab's horizontal centre and the bar's vertical centre.
        click(tab.tabX() + tab.tabWidth() / 2, bar.y() + bar.height() / 2);
    }

    private static void clickRow(WidgetList<BlueprintListEntry> list, int index) {
        // rowTop is measured within the list's content, so subtracting the scroll value turns it
        // into a screen y; 8 more lands inside the row.
        click(list.x() + 60, list.y() + list.rowTop(index) - list.scrollBar().value() + 8);
    }

    private static void clickDownload(WidgetList<BlueprintListEntry> list, int index) {
        int[] b = list.entryAt(index).downloadButtonBounds();
        // The bounds array holds x, y, width and height, so this is the button's centre.
        click(b[0] + b[2] / 2, b[1] + b[3] / 2);
    }

    /** One frame of the current screen drawn onto a graphics that records what it draws. */
    private static Recorder frame() {
        Recorder r = new Recorder();
        mc.screen.render(r, -1, -1, 0f);
        return r;
    }

    static final class Recorder extends GuiGraphics {
        final List<ResourceLocation> blits = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        Recorder() {
            // Drawing goes to an offscreen BufferedImage the size of the GUI, so a frame needs no
            // window.
            super(mc, new BufferedImage(mc.guiWidth(), mc.guiHeight(), BufferedImage.TYPE_INT_RGB).createGraphics(),
                    mc.guiWidth(), mc.guiHeight());
        }

        @Override
        public void blit(ResourceLocation t, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {
            // Each texture is recorded before the real blit, in call order, so blits.get(0) is the
            // first texture drawn.
            blits.add(t);
            super.blit(t, x, y, w, h, u, v, uw, vh, tw, th);
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
            texts.add(text);
            return super.drawString(font, text, x, y, argb, shadow);
        }
    }

    @Test
    void theKeyOpensTheBrowserAndEachPublicTabListsBlueprintsWithThumbnails() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        // Each public tab is awaited until the model's source has that id, the first page is
        // loaded and rows exist. Thumbnails arrive later, so a second wait runs until a frame
        // blits something.
        for (String tab : new String[] {"popular", "featured", "latest"}) {
            clickTab(browser.tabBarForTesting(), tab);
            pump(() -> browser.modelForTesting().source().id().equals(tab)
                    && browser.modelForTesting().isFirstPageLoaded() && browser.listForTesting().entryCount() > 0);
            pump(() -> !frame().blits.isEmpty());
            Recorder frame = frame();
            assertTrue(frame.texts.contains(browser.listForTesting().entryAt(0).card().title), tab);
            // A blitted texture that the texture manager holds as a DynamicTexture shows that a
            // thumbnail was loaded.
            assertInstanceOf(DynamicTexture.class, mc.getTextureManager().getTexture(frame.blits.get(0)));
        }
    }

    @Test
    void scrollingTheWheelLoadsTheSecondPage() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        int first = list.entryCount();
        pump(() -> {
            // Every pump pass scrolls down by 3 inside the list until more rows appear than the
            // first page had.
            mc.screen.mouseScrolled(list.x() + 40, list.y() + 40, 0, -3);
            return list.entryCount() > first;
        });
        // Rows follow the model's order: the first row of the second page sits at the same index
        // in the model's cards.
        assertEquals(first, browser.modelForTesting().cards().indexOf(list.entryAt(first).card()));
    }

    @Test
    void typingFiltersAtOnceThenSearchesTheServer() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        click(browser.searchFieldForTesting().x() + 5, browser.searchFieldForTesting().y() + 5);
        for (char c : "sto".toCharArray()) {
            mc.screen.charTyped(c, 0);
        }
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        // The local filter acts at once: some rows, but fewer than the model holds.
        assertTrue(list.entryCount() > 0 && list.entryCount() < browser.modelForTesting().size());
        for (BlueprintListEntry e : list.entries()) {
            assertTrue(e.card().title.toLowerCase(Locale.ROOT).contains("sto")
                    || String.valueOf(e.card().authorName).toLowerCase(Locale.ROOT).contains("sto"), e.card().title);
        }
        // The server search follows the local filter; its request carries q=sto.
        pump(() -> "sto".equals(browser.modelForTesting().source().searchKeyword())
                && browser.modelForTesting().isFirstPageLoaded());
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("q=sto")), server.requests().toString());
        mc.screen.keyPressed(new KeyEvent(41, 0)); // Escape leaves the field first
        assertSame(browser, mc.screen);
        // Escape only took focus from the search field and did not close the screen.
        assertFalse(browser.searchFieldForTesting().isFocused());
    }

    @Test
    void theGadgetsTabNarrowsAndItsBlueprintIsCopiedToTheClipboard() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        clickTab(browser.filterBarForTesting(), "building_gadgets");
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        // The filter counts as applied once the model's source has the building_gadgets
        // formatFilter and its first page has rows.
        pump(() -> "building_gadgets".equals(browser.modelForTesting().source().formatFilter())
                && browser.modelForTesting().isFirstPageLoaded() && list.entryCount() > 0);
        for (BlueprintListEntry e : list.entries()) {
            assertEquals("building_gadgets", e.card().format);
        }
        mc.keyboardHandler.setClipboard("");
        // One frame is drawn before the download button bounds are read.
        frame();
        clickDownload(list, 0);
        pump(() -> !mc.keyboardHandler.getClipboard().isEmpty());
        // The clipboard must hold the trimmed text of the bp-0017-v1 fixture file.
        assertEquals(Files.readString(McsFixture.DATA.resolve("files/bp-0017-v1.txt")).trim(),
                mc.keyboardHandler.getClipboard());
    }

    @Test
    void aRowButtonDownloadsIntoTheSchematicsFolder() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        WidgetList<BlueprintListEntry> list = browser.listForTesting();
        int i = 0;
        // Scans for the first row whose card format is litematica.
        while (!"litematica".equals(list.entryAt(i).card().format)) {
            i++;
        }
        BlueprintCard card = list.entryAt(i).card();
        frame();
        clickDownload(list, i);
        pump(() -> Files.exists(game.resolve("schematics/" + card.title + ".litematic")));
        // After the file exists, a frame must show the translated Done label.
        pump(() -> frame().texts.contains(Strings.tr("netschematic.button.done")));
    }

    @Test
    void aRowOpensTheDetailPageWithMaterialsVersionsAndItsDownload() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        // A window 420 high leaves room for inline material rows while the list is collapsed.
        mc.resize(480, 420, 2);
        clickRow(browser.listForTesting(), 2);
        ScreenBlueprintDetail detail = assertInstanceOf(ScreenBlueprintDetail.class, mc.screen);
        pump(() -> !detail.isLoading());
        assertNotNull(detail.detailForTesting().trustedAnalysis);
        assertFalse(detail.versionListForTesting().entries().isEmpty());
        // Collapsed, the window is tall enough for inline material rows.
        assertTrue(frame().texts.stream().filter(t -> t.startsWith("×")).count() > 1);
        clickButton("netschematic.detail.materials.expand");
        // After expanding, the same toggle carries the collapse label.
        assertNotNull(find(detail.root, Strings.tr("netschematic.detail.materials.collapse")));
        clickButton("netschematic.detail.materials.collapse");
        clickButton("netschematic.button.download_current");
        // Passing an empty argument to saved_to yields the message text before the path, which the
        // status text must start with.
        String saved = Strings.tr("netschematic.message.saved_to", "");
        pump(() -> detail.statusText().startsWith(saved));
        clickButton("netschematic.button.back");
        assertSame(browser, mc.screen);
        mc.resize(480, 270, 2);
    }

    @Test
    void uploadPrintsItsAddress() throws Exception {
        openBrowser();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured as UTF-8 while the upload button is clicked, and it is put
        // back in finally even if the click throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            clickButton("netschematic.browser.upload");
        } finally {
            System.setOut(out);
        }
        // The upload click must print the server's base URL followed by /upload.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains(server.baseUrl() + "/upload"), printed.toString());
    }

    @Test
    void aSampleKeyIsVerifiedAndSavedAndBackUnlocksTheAccountTabs() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        assertTrue(browser.tabBarForTesting().tab("favourites").isLocked());
        // With no key saved, the browser button that leads to the config screen carries the
        // not_configured label.
        clickButton("netschematic.browser.api.not_configured");
        ScreenNetSchematicConfig config = assertInstanceOf(ScreenNetSchematicConfig.class, mc.screen);
        click(config.keyFieldForTesting().x() + 5, config.keyFieldForTesting().y() + 5);
        for (char c : McsFixture.LIN_KEY.toCharArray()) {
            mc.screen.charTyped(c, 0);
        }
        mc.screen.keyPressed(new KeyEvent(88, 0)); // keypad Enter
        pump(() -> config.statusText().equals(Strings.tr("netschematic.config.valid")));
        assertTrue(Files.readString(game.resolve("config/netschematic.json")).contains(McsFixture.LIN_KEY));
        clickButton("netschematic.button.back");
        assertSame(browser, mc.screen);
        for (String tab : new String[] {"favourites", "owned"}) {
            // Both account tabs must be unlocked once a verified key is saved. A frame is drawn
            // before each tab click, and each tab is awaited until its first page has rows.
            assertFalse(browser.tabBarForTesting().tab(tab).isLocked(), tab);
            frame();
            clickTab(browser.tabBarForTesting(), tab);
            pump(() -> browser.modelForTesting().source().id().equals(tab)
                    && browser.modelForTesting().isFirstPageLoaded() && browser.listForTesting().entryCount() > 0);
        }
    }

    @Test
    void refreshReloadsAndCloseOrEscapeLeaveTheScreen() throws Exception {
        ScreenBlueprintBrowser browser = openBrowser();
        long before = browser.modelForTesting().revision();
        clickButton("netschematic.browser.refresh");
        // A refresh counts as done once the model's revision has risen and loading has stopped.
        pump(() -> browser.modelForTesting().revision() > before && !browser.modelForTesting().isLoading());
        clickButton("netschematic.browser.close");
        // Close leaves no screen open; after reopening, Escape with no field focused does the
        // same.
        assertNull(mc.screen);
        openBrowser();
        mc.screen.keyPressed(new KeyEvent(41, 0));
        assertNull(mc.screen);
    }
}
