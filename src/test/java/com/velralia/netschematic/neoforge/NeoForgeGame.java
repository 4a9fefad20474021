package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.widget.Widget;
import com.velralia.netschematic.ui.widget.WidgetTabBar;
import mcsreplacement.McsServer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.fml.loading.NeoForgeClientLauncher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * One game per test JVM, as the NeoForge launcher starts it (neoforge.mods.toml, the @Mod class, the
 * registration events), on a temporary game directory whose settings point at the MCS replacement;
 * no window: the tests run the client loop's steps and give input as the game window does.
 */
final class NeoForgeGame {
    static final McsServer SERVER;
    static final Path GAME_DIR;
    static final Minecraft MC;

    static {
        System.setProperty("java.awt.headless", "true");
        try {
            SERVER = McsFixture.start();
            GAME_DIR = Files.createTempDirectory("netschematic-neoforge");
            Files.createDirectories(GAME_DIR.resolve("config"));
            Files.write(GAME_DIR.resolve("config/netschematic.json"), ("{\"baseUrl\":\"" + SERVER.baseUrl()
                    + "\",\"maxRetries\":0,\"requestsPerSecond\":1000,\"requestBurst\":1000}").getBytes(StandardCharsets.UTF_8));
            MC = NeoForgeClientLauncher.start(GAME_DIR);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NeoForgeGame() {
    }

    /** Presses the mod's key with no screen open and runs a tick: the browser opens. */
    static ScreenBlueprintBrowser openBrowser() {
        MC.setScreen(null);
        KeyMapping.click(NetSchematicNeoForge.DEFAULT_OPEN_KEY);
        MC.tick();
        ScreenBlueprintBrowser browser = (ScreenBlueprintBrowser) MC.screen;
        await("first page", () -> loaded(browser.modelForTesting()));
        return browser;
    }

    static boolean loaded(BlueprintListModel model) {
        return model.isFirstPageLoaded() && !model.isLoading();
    }

    static void clickTab(ScreenBlueprintBrowser browser, WidgetTabBar bar, String id) {
        WidgetTabBar.Tab tab = bar.tab(id);
        click(tab.tabX() + tab.tabWidth() / 2.0, bar.y() + bar.height() / 2.0);
        await(id, () -> loaded(browser.modelForTesting()));
    }

    /** One turn of the client loop: queued tasks, a tick, a frame. */
    static void frame() {
        MC.runTasks();
        MC.tick();
        MC.renderFrame(0, 0, 0f);
    }

    static void await(String what, BooleanSupplier done) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        frame();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            frame();
        }
    }

    /** A left click (SDL button 1) at GUI coordinates, then a frame. */
    static void click(double x, double y) {
        MC.screen.mouseClicked(x, y, 1);
        MC.screen.mouseReleased(x, y, 1);
        frame();
    }

    static void click(Widget w) {
        click(w.x() + w.width() / 2.0, w.y() + w.height() / 2.0);
    }

    static void click(int[] bounds) {
        click(bounds[0] + 5, bounds[1] + 5);
    }

    static void type(String text) {
        for (char c : text.toCharArray()) {
            MC.screen.charTyped(c, 0);
        }
        frame();
    }

    /** A key press with an SDL scancode and modifier bits. */
    static void key(int scancode, int modifiers) {
        MC.screen.keyPressed(new KeyEvent(scancode, modifiers));
        frame();
    }

    static long requests(String part) {
        return SERVER.requests().stream().filter(r -> r.contains(part)).count();
    }
}
