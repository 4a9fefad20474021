// Stand-in for Forge's client launch (no real counterpart of this name); not the real code.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.GameWindow;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Does the loader's part of starting the game: reads {@code META-INF/mods.toml} from the
 * classpath, records its mods, makes the game on the game directory, finds in the mod file the
 * {@link Mod @Mod} class of each declared mod id and constructs it with its own mod event bus,
 * posts {@link RegisterKeyMappingsEvent} on the mod buses, posts a {@link TickEvent.ClientTickEvent}
 * (END) on the Forge bus after every game tick, and (from {@link #main}) opens the game window.
 */
public final class ForgeClientLauncher {
    /** The Minecraft version this stand-in reports. */
    public static final String MINECRAFT_VERSION = "1.20.1";
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private static final Pattern KEY_VALUE = Pattern.compile("^([A-Za-z0-9_]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private ForgeClientLauncher() {
    }

    /** {@code [game directory]}, default {@code run}. */
    public static void main(String[] args) throws Exception {
        Minecraft mc = start(Path.of(args.length > 0 ? args[0] : "run"));
        GameWindow.run(mc);
        System.exit(0);
    }

    /** Sets up the loader and the game and constructs the mods; the caller's thread is the client thread. */
    public static Minecraft start(Path gameDir) throws Exception {
        URL toml = ForgeClientLauncher.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        }
        Map<String, String> mods;
        try (InputStream in = toml.openStream()) {
            mods = readMods(in);
        }
        FMLPaths.loadAbsolutePaths(gameDir);
        ModList.get().add("minecraft", MINECRAFT_VERSION);
        ModList.get().add("forge", "stand-in");
        mods.forEach(ModList.get()::add);
        File dir = FMLPaths.GAMEDIR.get().toFile();
        dir.mkdirs();
        Minecraft mc = new Minecraft(dir);
        // Only END is posted here; Forge posts ClientTickEvent in both the START and END phases.
        mc.onEndTick(client -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)));
        // Forge finds @Mod classes from its scanned annotation data; this stub searches class
        // bytes for the descriptor, then checks by reflection.
        Map<String, Class<?>> modClasses = findModClasses(toml);
        List<IEventBus> modBuses = new ArrayList<>();
        for (String modId : mods.keySet()) {
            Class<?> modClass = modClasses.get(modId);
            if (modClass == null) {
                throw new IllegalStateException("No @Mod class for mod id " + modId);
            }
            IEventBus bus = new EventBus();
            FMLJavaModLoadingContext.construct(bus, () -> modClass.getDeclaredConstructor().newInstance());
            modBuses.add(bus);
        }
        for (IEventBus bus : modBuses) {
            bus.post(new RegisterKeyMappingsEvent());
        }
        return mc;
    }

    /** The {@code modId} and {@code version} of each {@code [[mods]]} table, in file order. */
    static Map<String, String> readMods(InputStream in) throws IOException {
        // Forge parses mods.toml with a full TOML parser; this reads only quoted modId and version
        // per [[mods]] table, line by line.
        Map<String, String> mods = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String table = "";
        String modId = null;
        String version = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // A multi-line string (''' or three double quotes) is skipped up to its closing quotes.
            String quotes = line.contains("'''") ? "'''" : line.contains("\"\"\"") ? "\"\"\"" : null;
            if (quotes != null && line.indexOf(quotes) == line.lastIndexOf(quotes)) {
                while ((line = reader.readLine()) != null && !line.contains(quotes)) {
                    // inside the string
                }
                continue;
            }
            if (line.startsWith("[")) {
                if (modId != null) {
                    mods.put(modId, version == null ? "0.0NONE" : version);
                }
                modId = null;
                version = null;
                table = line.replace("[", "").replace("]", "").trim();
                continue;
            }
            Matcher m = KEY_VALUE.matcher(line);
            if (table.equals("mods") && m.find()) {
                String value = m.group(3) != null ? m.group(3) : m.group(4);
                if (m.group(1).equals("modId")) {
                    modId = value;
                } else if (m.group(1).equals("version")) {
                    version = value;
                }
            }
        }
        if (modId != null) {
            mods.put(modId, version == null ? "0.0NONE" : version);
        }
        return mods;
    }

    /**
     * The {@code @Mod} classes of the mod file that holds {@code toml} (a folder or a jar), by mod id.
     * Only classes whose bytes name the annotation are loaded, without initialising them.
     */
    private static Map<String, Class<?>> findModClasses(URL toml) throws IOException, URISyntaxException {
        List<String> candidates = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    if (e.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(e)) {
                            if (namesMod(in.readAllBytes())) {
                                candidates.add(e.getName());
                            }
                        }
                    }
                }
            }
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (namesMod(Files.readAllBytes(p))) {
                        candidates.add(root.relativize(p).toString().replace(File.separatorChar, '/'));
                    }
                }
            }
        }
        Map<String, Class<?>> byId = new LinkedHashMap<>();
        ClassLoader loader = ForgeClientLauncher.class.getClassLoader();
        for (String entry : candidates) {
            String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
            try {
                Class<?> c = Class.forName(name, false, loader);
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null) {
                    byId.put(mod.value(), c);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: not a mod class of this game
            }
        }
        return byId;
    }

    private static boolean namesMod(byte[] classBytes) {
        byte[] needle = MOD_DESCRIPTOR.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = 0; i <= classBytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (classBytes[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
