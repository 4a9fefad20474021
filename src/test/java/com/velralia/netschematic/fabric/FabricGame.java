package com.velralia.netschematic.fabric;

import com.velralia.netschematic.GameInput;
import com.velralia.netschematic.McsFixture;
import mcsreplacement.McsServer;
import net.fabricmc.loader.launch.FabricClientLauncher;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import java.nio.file.Path;

/**
 * One game per test JVM, as the Fabric launcher starts it (fabric.mod.json, entrypoint), on a
 * temporary game directory whose settings point at the MCS replacement; no window: the tests run
 * the client loop's steps and render frames offscreen, and give input as the game window does.
 */
final class FabricGame extends GameInput {
    /**
     * One server, game directory and game for the whole JVM, shared by every test class that uses
     * them.
     */
    static final McsServer SERVER;
    static final Path GAME_DIR;
    static final Minecraft MC;

    static {
        try {
            SERVER = McsFixture.start();
            GAME_DIR = gameDirectory("fabric", SERVER);
            MC = FabricClientLauncher.start(GAME_DIR);
        } catch (Exception e) {
            // Any startup failure fails every test that touches this class.
            throw new ExceptionInInitializerError(e);
        }
    }

    private FabricGame() {
    }

    /** Presses the mod's key with no screen open and runs a tick: the browser opens. */
    static ScreenBlueprintBrowser openBrowser() {
        // Any open screen is closed first; the key opens the browser only with no screen open.
        MC.setScreen(null);
        KeyMapping.click(NetSchematicFabric.DEFAULT_OPEN_KEY);
        // The key press is acted on only during a tick.
        MC.tick();
        ScreenBlueprintBrowser browser = (ScreenBlueprintBrowser) MC.screen;
        await("first page", () -> browser.modelForTesting().isFirstPageLoaded() && !browser.modelForTesting().isLoading());
        return browser;
    }

    /**
     * Counts recorded requests containing part anywhere, so a query fragment such as "q=bridge"
     * matches too.
     */
    static long requests(String part) {
        return SERVER.requests().stream().filter(r -> r.contains(part)).count();
    }
}
