// Stand-in for NeoForge's client launcher (no real counterpart of this name); not the real code.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.GameWindow;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Does the loader's part of starting the game: reads every {@code META-INF/neoforge.mods.toml} on
 * the classpath, records the mods, makes the game on the game directory, finds each mod's
 * {@link Mod} class next to its metadata file and constructs it (client side) with its mod bus and
 * container, posts the key-mapping registration on the mod buses, turns the game's ticks into
 * {@link ClientTickEvent.Post} on {@link NeoForge#EVENT_BUS}, and (from {@link #main}) opens the
 * game window.
 */
public final class NeoForgeClientLauncher {
    /** The Minecraft and NeoForge versions this stand-in reports. */
    public static final String MINECRAFT_VERSION = "1.21.10";
    public static final String NEOFORGE_VERSION = "21.10.0";

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";

    private NeoForgeClientLauncher() {
    }

    /** {@code [game directory]}, default {@code run}. */
    public static void main(String[] args) throws Exception {
        Minecraft mc = start(Paths.get(args.length > 0 ? args[0] : "run"));
        GameWindow.run(mc);
        System.exit(0);
    }

    /** Sets up the loader and the game and constructs the mods; the caller's thread is the client thread. */
    public static Minecraft start(Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        File dir = FMLPaths.GAMEDIR.get().toFile();
        dir.mkdirs();

        ClassLoader cl = NeoForgeClientLauncher.class.getClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        containers.add(container("minecraft", MINECRAFT_VERSION));
        containers.add(container("neoforge", NEOFORGE_VERSION));
        Map<ModContainer, URL> declaredIn = new LinkedHashMap<>();
        for (URL toml : Collections.list(cl.getResources(MODS_TOML))) {
            for (Map<String, String> mod : readMods(toml)) {
                ModContainer c = container(mod.get("modId"), mod.getOrDefault("version", "0"));
                containers.add(c);
                declaredIn.put(c, toml);
            }
        }
        // NeoForge also starts when no mod is declared; this stub throws instead.
        if (declaredIn.isEmpty()) {
            throw new IllegalStateException("No mods in any " + MODS_TOML + " on the classpath");
        }
        ModList.of(containers);

        Minecraft mc = new Minecraft(dir);
        // Only Post is posted; NeoForge also posts ClientTickEvent.Pre before each tick.
        mc.onEndTick(client -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        for (Map.Entry<ModContainer, URL> e : declaredIn.entrySet()) {
            construct(e.getKey(), findModClass(e.getKey().getModId(), e.getValue(), cl));
        }
        for (ModContainer c : declaredIn.keySet()) {
            RegisterKeyMappingsEvent keys = c.getEventBus().post(new RegisterKeyMappingsEvent());
            for (KeyMapping m : keys.registered()) {
                System.out.println("[neoforge] " + c.getModId() + " registered key " + m.getName());
            }
        }
        return mc;
    }

    private static ModContainer container(String modId, String version) {
        ArtifactVersion v = new DefaultArtifactVersion(version);
        IModInfo info = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return v;
            }
        };
        return new ModContainer(info, IEventBus.create());
    }

    /** Constructs the entry class with the arguments its constructor asks for: the mod bus, the container, the side. */
    private static void construct(ModContainer container, Class<?> modClass) throws Exception {
        Constructor<?> ctor = null;
        for (Constructor<?> candidate : modClass.getConstructors()) {
            if (Arrays.stream(candidate.getParameterTypes()).allMatch(t ->
                    t == IEventBus.class || t == ModContainer.class || t == Dist.class)) {
                ctor = candidate;
            }
        }
        if (ctor == null) {
            throw new IllegalStateException(modClass.getName() + " has no public constructor taking "
                    + "IEventBus, ModContainer or Dist");
        }
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i] == IEventBus.class ? container.getEventBus()
                    : types[i] == ModContainer.class ? container : Dist.CLIENT;
        }
        ctor.newInstance(args);
    }

    /** The client-side {@link Mod} class of this id among the classes beside the metadata file. */
    private static Class<?> findModClass(String modId, URL toml, ClassLoader cl) throws Exception {
        // Only the first match is used; NeoForge constructs every client @Mod class declared for
        // the id.
        for (String name : classNames(toml)) {
            Class<?> type = Class.forName(name, false, cl);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                return type;
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class for the client beside " + toml);
    }

    /** Names of the classes in the same classpath root as the metadata file whose bytes name {@link Mod}. */
    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        byte[] marker = MOD_DESCRIPTOR.getBytes(StandardCharsets.UTF_8);
        if ("jar".equals(toml.getProtocol())) {
            String file = toml.getPath().substring(0, toml.getPath().indexOf("!/"));
            try (JarFile jar = new JarFile(Paths.get(new URL(file).toURI()).toFile())) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (contains(in.readAllBytes(), marker)) {
                                names.add(className(entry.getName()));
                            }
                        }
                    }
                }
            }
            return names;
        }
        Path root = Paths.get(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (contains(Files.readAllBytes(p), marker)) {
                    names.add(className(root.relativize(p).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The {@code [[mods]]} tables of a mods.toml, each as its {@code key = "value"} pairs; other
     * tables are skipped.
     */
    private static List<Map<String, String>> readMods(URL toml) throws IOException {
        // NeoForge parses the whole TOML; here only string values are kept, so numbers, booleans
        // and arrays go missing.
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, String> current = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) {
                    continue;
                }
                if (s.startsWith("[")) {
                    current = s.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    if (current != null) {
                        mods.add(current);
                    }
                    continue;
                }
                int eq = s.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = s.substring(0, eq).trim();
                String value = s.substring(eq + 1).trim();
                String quote = value.startsWith("'''") || value.startsWith("\"\"\"") ? value.substring(0, 3)
                        : value.startsWith("\"") || value.startsWith("'") ? value.substring(0, 1) : null;
                if (quote == null) {
                    continue; // numbers and booleans: not read here
                }
                String rest = value.substring(quote.length());
                int close = rest.indexOf(quote);
                if (close >= 0) {
                    rest = rest.substring(0, close);
                } else {
                    // A multi-line string runs on to the line holding its closing quotes.
                    StringBuilder text = new StringBuilder(rest);
                    while ((line = r.readLine()) != null && (close = line.indexOf(quote)) < 0) {
                        text.append('\n').append(line);
                    }
                    if (line != null) {
                        text.append('\n').append(line, 0, close);
                    }
                    rest = text.toString();
                }
                if (current != null) {
                    current.put(key, rest);
                }
            }
        }
        return mods;
    }
}
