// Stand-in for Fabric Loader's client launcher (no real counterpart of this name); not the real code.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.GameWindow;
import net.minecraft.client.Minecraft;

/**
 * Does the loader's part of starting the game: reads {@code fabric.mod.json} from the classpath,
 * records the mod, makes the game on the game directory, constructs and calls the client
 * entrypoints the file names, and (from {@link #main}) opens the game window.
 */
public final class FabricClientLauncher {
    /** The Minecraft version this stand-in reports. */
    public static final String MINECRAFT_VERSION = "1.21.10";

    private FabricClientLauncher() {
    }

    /** {@code [game directory]}, default {@code run}. */
    public static void main(String[] args) throws Exception {
        Minecraft mc = start(Path.of(args.length > 0 ? args[0] : "run"));
        GameWindow.run(mc);
        System.exit(0);
    }

    /** Sets up the loader and the game and runs the client entrypoints; the caller's thread is the client thread. */
    public static Minecraft start(Path gameDir) throws Exception {
        JsonObject meta;
        try (InputStream in = FabricClientLauncher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("No fabric.mod.json on the classpath");
            }
            meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        loader.addMod("minecraft", MINECRAFT_VERSION);
        loader.addMod("fabricloader", "stand-in");
        loader.addMod(meta.get("id").getAsString(), meta.get("version").getAsString());
        File dir = loader.getGameDir().toFile();
        dir.mkdirs();
        Minecraft mc = new Minecraft(dir);
        mc.onEndTick(client -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client));
        // Only client entrypoints run here; Fabric Loader runs the main entrypoints first.
        JsonObject entrypoints = meta.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("client")) {
            for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                // A value is taken as a class name only; Fabric also accepts Class::member
                // references.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                Object entry = Class.forName(name).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) entry).onInitializeClient();
            }
        }
        return mc;
    }
}
