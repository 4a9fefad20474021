package com.velralia.netschematic.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.velralia.netschematic.core.cache.FileResponseCache;
import com.velralia.netschematic.core.download.DownloadIndex;
import com.velralia.netschematic.core.download.DownloadManager;
import com.velralia.netschematic.core.http.HttpTransport;
import com.velralia.netschematic.core.http.UrlConnectionTransport;
import com.velralia.netschematic.core.platform.DefaultSchematicSink;
import com.velralia.netschematic.core.platform.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * 模组核心：读取设置，持有客户端、下载管理器与下载索引；设置变更时整体替换。
 */
public final class NetSchematicCore {

    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Core");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** 解析缓存的寿命较短，刷新很快就能看到新数据。 */
    private static final int CACHE_TTL_SECONDS = 60;
    private static final int CACHE_MAX_ENTRIES = 512;

    private final Platform platform;
    private final Path configFile;
    private final HttpTransport transport;
    private final FileResponseCache cache;
    private final DownloadIndex downloadIndex;

    private volatile NetSchematicConfig config;
    private volatile McsClient client;
    private volatile DownloadManager downloads;

    public NetSchematicCore(Platform platform) {
        this.platform = platform;
        this.configFile = platform.configDirectory().resolve("netschematic.json");
        this.transport = UrlConnectionTransport.withDefaults(platform.modVersion(), platform.loaderName(),
                platform.minecraftVersion());
        this.cache = new FileResponseCache(platform.configDirectory().resolve("netschematic").resolve("cache"),
                CACHE_TTL_SECONDS, CACHE_MAX_ENTRIES);
        cache.prune();
        this.downloadIndex = new DownloadIndex(platform.configDirectory().resolve("netschematic-downloads.json"));
        install(readConfig(configFile));
    }

    public Platform platform() { return platform; }

    public NetSchematicConfig config() { return config; }

    public McsClient client() { return client; }

    public DownloadManager downloads() { return downloads; }

    public DownloadIndex downloadIndex() { return downloadIndex; }

    /** 规范化并写入设置文件，成功后替换设置、客户端与下载管理器；写入失败时一切保持原样。 */
    public synchronized void applyConfigChecked(NetSchematicConfig candidate) throws IOException {
        NetSchematicConfig next = (candidate == null ? new NetSchematicConfig() : candidate).normalized();
        Files.createDirectories(configFile.getParent());
        Path temp = configFile.resolveSibling(configFile.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
            GSON.toJson(next, writer);
        }
        Files.move(temp, configFile, StandardCopyOption.REPLACE_EXISTING);
        install(next);
    }

    private void install(NetSchematicConfig next) {
        McsClient nextClient = new McsClient(transport, next, cache);
        this.downloads = new DownloadManager(nextClient, new DefaultSchematicSink(platform), next, platform, downloadIndex);
        this.client = nextClient;
        this.config = next;
    }

    private static NetSchematicConfig readConfig(Path file) {
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                NetSchematicConfig read = GSON.fromJson(reader, NetSchematicConfig.class);
                if (read != null) {
                    return read.normalized();
                }
            } catch (IOException | JsonParseException e) {
                LOG.warn("无法读取设置 {}，使用默认值: {}", file, e.toString());
            }
        }
        return new NetSchematicConfig().normalized();
    }
}
