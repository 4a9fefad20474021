/*
 * Stores each cached body as its own file under one directory, named from a hash of the key, and
 * keeps no entries in memory, so the directory is the only state. get reads a file's modification
 * time and treats anything older than the TTL, or dated in the future, as a miss and deletes it.
 * put writes to a sibling temp file and then moves it over the target. prune sweeps the whole
 * directory, deleting expired files first and then the oldest survivors beyond maxEntries.
 */
package com.velralia.netschematic.core.cache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把每条缓存写成缓存目录下的单个文件：
 *
 * <pre>
 * &lt;directory&gt;/&lt;sha256(key)&gt;.json
 * </pre>
 *
 * 目录里的文件名是键的固定长度 SHA-256 摘要，所以键里的特殊字符（/、?、=、中日韩）不会逃去操作系统。
 * 文件存在即代表一条缓存，目录本身就是落盘索引；TTL 靠文件 mtime 强制淘汰。
 */
public final class FileResponseCache implements ResponseCache {

    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Cache");

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String SUFFIX = ".json";

    private final Path directory;
    private final long ttlMillis;
    private final int maxEntries;

    public FileResponseCache(Path directory, int ttlSeconds, int maxEntries) {
        this.directory = directory;
        // A TTL of zero or less turns expiry off by using Long.MAX_VALUE; multiplying by 1000L
        // keeps the arithmetic in long, so 86400 seconds becomes 86,400,000 ms without int
        // overflow.
        this.ttlMillis = ttlSeconds <= 0 ? Long.MAX_VALUE : ttlSeconds * 1000L;
        // Values below 1 are raised to 1, so prune keeps at least the single newest unexpired
        // file.
        this.maxEntries = maxEntries < 1 ? 1 : maxEntries;
        try {
            // A failure here is only logged; put creates the directory again before each write, so
            // later writes can still succeed.
            Files.createDirectories(directory);
        } catch (IOException e) {
            LOG.warn("无法创建缓存目录 {}: {}", directory, e.toString());
        }
    }

    @Override
    public String get(String key) {
        Path file = fileFor(key);
        try {
            // A missing path, or a directory with that name, counts as a miss.
            if (!Files.isRegularFile(file)) {
                return null;
            }
            long age = System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis();
            // A negative age means the mtime is ahead of the clock. For example, with a TTL of 60
            // s and a file written 90 s ago, age 90000 > 60000, so the file is deleted and null
            // returned.
            if (age > ttlMillis || age < 0) {
                Files.deleteIfExists(file);
                return null;
            }
            return new String(Files.readAllBytes(file), UTF_8);
        } catch (IOException e) {
            LOG.debug("读取缓存失败 {}: {}", file, e.toString());
            return null;
        }
    }

    @Override
    public void put(String key, String body) {
        // Null or empty bodies are skipped, so callers cannot tell a cached empty response from a
        // miss.
        if (body == null || body.isEmpty()) {
            return;
        }
        Path file = fileFor(key);
        try {
            // The directory may have been removed since construction, for example by clear.
            Files.createDirectories(directory);
            // 原子写：先写到同目录下的临时文件再移上去，这样半途退出时缓存文件不会只有半个 body。
            Path temp = directory.resolve(file.getFileName().toString() + ".tmp");
            Files.write(temp, body.getBytes(UTF_8));
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move when the file system rejects an atomic one.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOG.debug("写入缓存失败 {}: {}", file, e.toString());
        }
    }

    @Override
    public void clear() {
        try {
            if (!Files.isDirectory(directory)) {
                return;
            }
            // The walk is recursive and also matches leftover .tmp files; try-with-resources
            // closes the directory stream.
            try (Stream<Path> walk = Files.walk(directory)) {
                walk.filter(Files::isRegularFile).forEach(file -> {
                    try {
                        // Errors for a single file are ignored so one locked file does not stop
                        // the rest from being deleted.
                        Files.deleteIfExists(file);
                    } catch (IOException ignore) {
                    }
                });
            }
        } catch (IOException e) {
            LOG.warn("清空缓存失败: {}", e.toString());
        }
    }

    /**
     * 丢掉过期的文件，并在缓存超过上限时按 mtime 从老到新淘汰。
     * 返回被删除的文件数。
     */
    public int prune() {
        if (!Files.isDirectory(directory)) {
            return 0;
        }
        int removed = 0;
        long now = System.currentTimeMillis();
        try {
            List<Path> entries = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(directory)) {
                walk.filter(Files::isRegularFile).forEach(entries::add);
            }
            // 先丢过期文件，再算超没超上限。
            List<Path> survivors = new ArrayList<>(entries.size());
            for (Path entry : entries) {
                long age = now - Files.getLastModifiedTime(entry).toMillis();
                if (age > ttlMillis || age < 0) {
                    Files.deleteIfExists(entry);
                    removed++;
                } else {
                    survivors.add(entry);
                }
            }
            // Example: maxEntries 3 and 5 survivors; sorting oldest first gives excess 2, so the
            // two oldest files are deleted and removed grows by 2.
            if (survivors.size() > maxEntries) {
                survivors.sort((a, b) -> {
                    try {
                        return Long.compare(Files.getLastModifiedTime(a).toMillis(),
                                Files.getLastModifiedTime(b).toMillis());
                    } catch (IOException ignore) {
                        // A file whose mtime cannot be read compares as equal to its neighbour.
                        return 0;
                    }
                });
                int excess = survivors.size() - maxEntries;
                for (int i = 0; i < excess; i++) {
                    Files.deleteIfExists(survivors.get(i));
                    removed++;
                }
            }
        } catch (IOException e) {
            LOG.warn("清理缓存失败: {}", e.toString());
        }
        // The count covers both expired and over-limit deletions; if an I/O error stops the sweep
        // partway, the deletions made so far are still returned.
        return removed;
    }

    /** 当前缓存里有几条，不算过期。 */
    public int size() {
        if (!Files.isDirectory(directory)) {
            return 0;
        }
        try {
            // This is not recursive, unlike clear() and prune(); expired and .tmp files still
            // count.
            try (Stream<Path> files = Files.list(directory)) {
                return (int) files.filter(Files::isRegularFile).count();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public Path directory() {
        return directory;
    }

    private Path fileFor(String key) {
        // The name is 32 hex characters followed by .json.
        return directory.resolve(hash(key) + SUFFIX);
    }

    /** 对 {@code key} 做 SHA-256，乱码都能塞进固定长度的安全字符。 */
    private static String hash(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(key.getBytes(UTF_8));
            // A capacity of 32 fits 16 bytes at two hex digits each.
            StringBuilder sb = new StringBuilder(32);
            // 只取摘要前 16 字节（128 位）的十六进制作为文件名。
            for (int i = 0; i < 16; i++) {
                // Locale.ROOT keeps the digits ASCII, and %02x prints a byte as two unsigned hex
                // digits, so byte -1 becomes ff.
                sb.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // JDK 里 SHA-256 必有。
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** 键经摘要之后落到盘上的文件名，与 fileFor 同一份计算。 */
    static String fileNameFor(String key) throws UnsupportedEncodingException {
        // Uses the same hash and suffix as fileFor, so it names the file that get and put use for
        // the same key.
        return hash(key) + SUFFIX;
    }
}
