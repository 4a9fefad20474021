package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.GameInput;
import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.ui.model.BlueprintListModel;
import com.velralia.netschematic.ui.widget.WidgetTabBar;
import mcsreplacement.McsServer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.NeoForgeClientLauncher;

import java.nio.file.Path;

/**
 * One game per test JVM, as the NeoForge launcher starts it (neoforge.mods.toml, the @Mod class, the
 * registration events), on a temporary game directory whose settings point at the MCS replacement;
 * no window: the tests run the client loop's steps and give input as the game window does.
 */
final class NeoForgeGame extends GameInput {
    /**
     * The order matters: the server runs before the game directory is pointed at it, and the game
     * starts on that directory. Any failure becomes ExceptionInInitializerError, so every later
     * use of this class in the JVM fails.
     */
    static final McsServer SERVER;
    static final Path GAME_DIR;
    static final Minecraft MC;

    static {
        try {
            SERVER = McsFixture.start();
            GAME_DIR = gameDirectory("neoforge", SERVER);
            MC = NeoForgeClientLauncher.start(GAME_DIR);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NeoForgeGame() {
    }

    /** Presses the mod's key with no screen open and runs a tick: the browser opens. */
    static ScreenBlueprintBrowser openBrowser() {
        // The key opens the browser only with no screen open, so any screen left by an earlier
        // test is closed.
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
        // Clicks the tab's horizontal centre at the bar's vertical middle.
        click(tab.tabX() + tab.tabWidth() / 2.0, bar.y() + bar.height() / 2.0);
        await(id, () -> loaded(browser.modelForTesting()));
    }

    static void click(int[] bounds) {
        // 5 px right and below the top-left corner given by the first two bounds values.
        click(bounds[0] + 5, bounds[1] + 5);
    }

    static long requests(String part) {
        // Counts every matching request since the server started, across all tests in this JVM, so
        // callers compare deltas or check > 0.
        return SERVER.requests().stream().filter(r -> r.contains(part)).count();
    }
}
