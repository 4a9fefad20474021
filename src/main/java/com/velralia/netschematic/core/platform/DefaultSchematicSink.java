package com.velralia.netschematic.core.platform;

import com.velralia.netschematic.core.model.SourceFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link SchematicSink}: resolves target directories under the game directory and
 * logs how to load a written schematic. Nothing is registered in-process.
 */
public class DefaultSchematicSink implements SchematicSink {
    private static final Logger LOG = LoggerFactory.getLogger("netschematic/SchematicSink");
    public static final String DEFAULT_DIRECTORY = "schematics";

    private final Platform platform;
    /** Absolute fallback used when a format maps to no directory. */
    private final Path fallbackDirectory;
    /** Maps a source format (or null) to a path relative to the game directory. */
    private final Function<String, String> directoryForFormat;
    /**
     * Cache key is the untrimmed relative string returned by the mapping.
     */
    private final Map<String, Path> resolved = new ConcurrentHashMap<>();

    /** Uses the per-format default directories. */
    public DefaultSchematicSink(Platform platform) {
        this(platform, (String) null);
    }

    /**
     * @param overrideDirectory optional single directory relative to the game directory for ALL
     * formats; null/blank means per-format defaults ({@link SourceFormat#defaultDirectory}).
     */
    public DefaultSchematicSink(Platform platform, String overrideDirectory) {
        // The override wins for every format when non-blank; otherwise the format decides the
        // directory.
        this(platform, format -> (overrideDirectory != null && !overrideDirectory.trim().isEmpty())
                ? overrideDirectory.trim() : SourceFormat.defaultDirectory(format));
    }

    /** General form: caller supplies a per-format directory mapping (null/blank result → fallback). */
    public DefaultSchematicSink(Platform platform, Function<String, String> directoryForFormat) {
        this.platform = platform;
        this.directoryForFormat = directoryForFormat;
        // Resolved once at construction, so later gameDirectory changes do not move the fallback.
        this.fallbackDirectory = platform.gameDirectory().resolve(DEFAULT_DIRECTORY).toAbsolutePath();
    }

    @Override
    public Path targetDirectory() {
        return targetDirectory(null);
    }

    @Override
    public Path targetDirectory(String sourceFormat) {
        String relative = directoryForFormat.apply(sourceFormat);
        if (relative == null || relative.trim().isEmpty()) {
            // The fallback path is still checked and created on every call.
            return ensureDirectory(fallbackDirectory);
        }
        Path cached = resolved.get(relative);
        if (cached != null) {
            // Cached paths are still passed to createDirectories every call, so a deleted
            // directory comes back.
            return ensureDirectory(cached); // recreate if removed meanwhile
        }
        Path path = platform.gameDirectory().resolve(relative.trim()).toAbsolutePath();
        resolved.put(relative, path);
        return ensureDirectory(path);
    }

    private Path ensureDirectory(Path directory) {
        try {
            // Failure is only logged; the path is returned anyway, and a later write there may
            // fail.
            Files.createDirectories(directory);
        } catch (IOException e) {
            LOG.warn("无法创建蓝图目录 {}: {}", directory, e.toString());
        }
        return directory;
    }

    @Override
    public void onSchematicWritten(Path file) {
        String provider = platform.schematicModId();
        // Saving has already happened; null only changes the log message.
        if (provider == null) {
            LOG.warn("未探测到 Litematica/Forgematica，蓝图已保存到 {}，请自行在图纸管理器中加载", file);
            return;
        }
        LOG.info("蓝图已保存: {}（投影模组: {}，打开图纸管理器即可看到）", file, provider);
    }

    @Override
    public List<String> loadedProviders() {
        String provider = platform.schematicModId();
        return provider == null ? Collections.emptyList() : Collections.singletonList(provider);
    }

    public Path fallbackDirectory() {
        return fallbackDirectory;
    }
}
