/*
 * Tracks downloaded blueprint files in a concurrent map keyed by blueprint id and mirrors it to a
 * JSON array file. Construction loads the file, drops records whose path no longer points at a
 * regular file, and rewrites the file only if something was dropped. record replaces any earlier
 * record for the same id, trims to the oldest-first limit, and saves the whole snapshot; clear
 * also saves. With a null file, as in memoryOnly, load and save return at once and the index lives
 * only in memory.
 */
package com.velralia.netschematic.core.download;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地已下载 .schem 文件的内存清单，持久化到一个 JSON 文件。
 *
 * <p>用于两件事：
 * <ul>
 *   <li>判断某个蓝图本地有没有下载记录。</li>
 *   <li>记录最近下了哪些文件。</li>
 * </ul>
 *
 * <p>文件写的时候是整份快照，读的时候全量载入。
 */
public final class DownloadIndex {

    private static final Logger LOG = LoggerFactory.getLogger("netschematic/DownloadIndex");
    /**
     * A TypeToken keeps the List<Entry> element type that erasure would otherwise lose, so Gson
     * builds Entry objects rather than maps.
     */
    private static final Type ENTRY_LIST = new TypeToken<List<Entry>>() {}.getType();

    /** 一条下载记录。字段为求 JSON 可读保持 public。 */
    public static final class Entry {
        public String blueprintId;
        public String title;
        public int versionNumber;
        public String fileName;
        public String path;
        public long byteSize;
        public String downloadedAt;

        /** Gson 反序列化要求的无参构造。 */
        public Entry() {
        }

        public Entry(String blueprintId, String title, int versionNumber, String fileName,
                String path, long byteSize, String downloadedAt) {
            this.blueprintId = blueprintId;
            this.title = title;
            this.versionNumber = versionNumber;
            this.fileName = fileName;
            this.path = path;
            this.byteSize = byteSize;
            this.downloadedAt = downloadedAt;
        }
    }

    private final Path file;
    /**
     * Keyed by blueprintId, so the index holds at most one record per blueprint, and a newer
     * record replaces the older one.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * 最多留多少条清单，超过就按下载时间从老的删。
     */
    private static final int MAX_ENTRIES = 2000;

    public DownloadIndex(Path file) {
        this.file = file;
        load();
    }

    public Path file() {
        return file;
    }

    /** Loads the JSON blob. Missing or unreadable files leave the index empty, never throw. */
    public void load() {
        // Clearing first makes a reload replace the contents rather than merge into them, and
        // leaves the index empty when the file is missing.
        entries.clear();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            List<Entry> loaded = gson.fromJson(reader, ENTRY_LIST);
            if (loaded != null) {
                for (Entry entry : loaded) {
                    // Records without a blueprintId are skipped; if the file repeats an id, the
                    // later record wins.
                    if (entry != null && entry.blueprintId != null) {
                        entries.put(entry.blueprintId, entry);
                    }
                }
            }
        } catch (IOException e) {
            // Parsing completes before any entry is put, so a read or format failure leaves the
            // index empty.
            LOG.warn("读取下载记录失败 {}: {}", file, e.toString());
            return;
        } catch (RuntimeException e) {
            // Gson 不用 checked 异常，格式不对就是 JsonSyntaxException，继承自 RuntimeException。
            LOG.warn("下载记录格式错误 {}，忽略: {}", file, e.toString());
            return;
        }
        // 记录里指向的文件已经不存在了，那条就是废的，清掉。
        int before = entries.size();
        pruneMissing();
        // Saving only when something was pruned keeps a plain load from rewriting the file.
        if (entries.size() != before) {
            LOG.info("下载记录里有 {} 条对应的文件已不存在，已清理", before - entries.size());
            save();
        }
        LOG.info("已加载 {} 条下载记录", entries.size());
    }

    private void pruneMissing() {
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, Entry> pair : entries.entrySet()) {
            Entry entry = pair.getValue();
            // A null path counts as stale; record always stores absolute paths, so the check does
            // not depend on the working directory.
            if (entry.path == null || !Files.isRegularFile(Paths.get(entry.path))) {
                stale.add(pair.getKey());
            }
        }
        for (String key : stale) {
            entries.remove(key);
        }
    }

    /** True if the index has any record for {@code blueprintId}, regardless of version. */
    public boolean isPresent(String blueprintId) {
        // The null check is required because ConcurrentHashMap throws on null keys.
        return blueprintId != null && entries.containsKey(blueprintId);
    }

    public Entry get(String blueprintId) {
        return blueprintId == null ? null : entries.get(blueprintId);
    }

    public void record(String blueprintId, String title, int versionNumber, Path target,
            long byteSize) {
        if (blueprintId == null || target == null) {
            return;
        }
        // fileName is null when the target has no name element, such as a root path;
        // Instant.toString gives an ISO-8601 UTC timestamp that trim and recent can sort as text.
        Entry entry = new Entry(blueprintId, title, versionNumber,
                target.getFileName() == null ? null : target.getFileName().toString(),
                target.toAbsolutePath().toString(), byteSize,
                Instant.now().toString());
        entries.put(blueprintId, entry);
        // Trimming before saving means the written file holds at most MAX_ENTRIES records after
        // each record call.
        trim();
        save();
    }

    /** 超过 MAX_ENTRIES 就把下载时间最老的那些删掉。 */
    private void trim() {
        if (entries.size() <= MAX_ENTRIES) {
            return;
        }
        // 按 downloadedAt 字符串排序（ISO-8601 字典序就是时间序），老的在前。
        List<Entry> all = new ArrayList<>(entries.values());
        Collections.sort(all, (left, right) -> {
            // Missing timestamps sort as the empty string, which puts them first, so they are
            // evicted first.
            String a = left.downloadedAt == null ? "" : left.downloadedAt;
            String b = right.downloadedAt == null ? "" : right.downloadedAt;
            return a.compareTo(b);
        });
        // Each record adds at most one entry, so excess is normally 1; with 2001 entries, only the
        // oldest is removed.
        int excess = entries.size() - MAX_ENTRIES;
        for (int i = 0; i < excess; i++) {
            entries.remove(all.get(i).blueprintId);
        }
    }

    /** 把当前清单覆盖写回 JSON。 */
    public void save() {
        if (file == null) {
            return;
        }
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            // Copying the values gives Gson a fixed list; the map's iteration order is not
            // defined, so the order in the file is arbitrary.
            List<Entry> snapshot = new ArrayList<>(entries.values());
            // newBufferedWriter truncates the existing file before the new snapshot is written.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                gson.toJson(snapshot, ENTRY_LIST, writer);
            }
        } catch (IOException e) {
            LOG.warn("写入下载记录失败 {}: {}", file, e.toString());
        }
    }

    /** 当前记录条数。 */
    public int size() {
        return entries.size();
    }

    /** 按 downloadedAt 倒序返回最近 {@code limit} 条。 */
    public List<Entry> recent(int limit) {
        List<Entry> all = new ArrayList<>(entries.values());
        Collections.sort(all, (left, right) -> {
            String a = left.downloadedAt == null ? "" : left.downloadedAt;
            String b = right.downloadedAt == null ? "" : right.downloadedAt;
            // Comparing b to a puts the newest first, and entries without a timestamp come last.
            return b.compareTo(a);
        });
        // The sublist is copied so the returned list does not depend on the sorted working list.
        return all.size() <= limit ? all : new ArrayList<>(all.subList(0, limit));
    }

    /** 清空记录，文件写回空数组。本地文件不删。 */
    public void clear() {
        entries.clear();
        // Saving an empty map writes an empty JSON array, so the next load also starts empty.
        save();
    }

    /** Builds an index without touching disk. */
    public static DownloadIndex memoryOnly() {
        return new DownloadIndex(null);
    }

    /** Snapshot of the recorded blueprint ids. */
    public Set<String> keys() {
        // Copying into a LinkedHashMap returns a set that later changes to the index do not
        // affect, and changes to the set do not affect the index.
        return new LinkedHashMap<>(entries).keySet();
    }
}
