/*
 * Fetches the raw source of one blueprint version through the client and either writes it as a
 * file into the sink's directory or copies it as text to the platform clipboard. The public
 * download overloads settle a file name, from a version detail fetched here or passed in, and all
 * end in transfer, which branches on the format's delivery mode. The file path skips a same-size
 * existing file; otherwise it picks a free name, streams into a temporary file under the size cap,
 * and moves it into place. It then records the file in the optional index and notifies the sink.
 * The clipboard path buffers the whole body in memory instead, and never touches disk or the
 * index.
 */
package com.velralia.netschematic.core.download;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.core.NetSchematicConfig;
import com.velralia.netschematic.core.http.HttpResponse;
import com.velralia.netschematic.core.model.BlueprintSummary;
import com.velralia.netschematic.core.model.BlueprintVersion;
import com.velralia.netschematic.core.model.SourceFormat;
import com.velralia.netschematic.core.platform.Platform;
import com.velralia.netschematic.core.platform.SchematicSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把一份蓝图版本的原始蓝图（.litematic/.schem/...）落盘到 [SchematicSink] 给出的蓝图目录（不直接建造）。
 *
 * <p>流程：解析文件名 → 若目标已存在（同名同大小视为已下载）则跳过
 * → 以 "&lt;文件名&gt;.part" 流式写入，写完再换名为正式文件 → 校验体积上限
 * → [SchematicSink#onSchematicWritten] 通知。
 *
 * <p>不能被直接加载的格式也会保存，但 [Result#litematica] 为 false 供界面提示。
 * 剪贴板投递的格式则复制到剪贴板（不落盘）。
 */
public final class DownloadManager {
    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Download");
    /**
     * 16 KiB (16384 bytes) chunk size shared by both streaming loops; each read reports progress
     * once.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /** 下载中间文件后缀；下载失败残留的同名文件会被下次下载直接覆盖。 */
    private static final String TEMP_SUFFIX = ".part";

    /**
     * Supplies the version detail and opens the HTTP response carrying the raw source.
     */
    private final McsClient client;
    /**
     * Chooses the directory per format and is told about each freshly written file, never about
     * skipped ones.
     */
    private final SchematicSink sink;
    /**
     * Its maxDownloadBytes cap is checked twice: once against the declared length and again on
     * every chunk read.
     */
    private final NetSchematicConfig config;
    /**
     * Used for the clipboard copy and to tell whether a schematic mod is present.
     */
    private final Platform platform;
    /** 可空：记录「蓝图 ↔ 本地文件」映射；为 null 时不记录。 */
    private final DownloadIndex index;

    public DownloadManager(McsClient client, SchematicSink sink, NetSchematicConfig config, Platform platform) {
        // Delegates with a null index, which makes remember a no-op.
        this(client, sink, config, platform, null);
    }

    public DownloadManager(McsClient client, SchematicSink sink, NetSchematicConfig config, Platform platform,
                           DownloadIndex index) {
        this.client = client;
        this.sink = sink;
        this.config = config;
        this.platform = platform;
        this.index = index;
    }

    /** 进度回调：已下载字节数与总字节数。 */
    public interface ProgressListener {
        /**
         * totalBytes is passed through unchanged, so it can be zero or negative when the size is
         * unknown; listeners must not divide by it blindly.
         */
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /** 下载结果。跳过（文件已存在且大小一致）时不重复落盘，由 [skipped] 标记。 */
    public static final class Result {
        /** 落盘路径；剪贴板投递时为 null（没有落盘文件）。 */
        public final Path file;
        /**
         * For a fresh download this is the final name, which may carry a " (2)" style suffix; for
         * a skip it is the built name.
         */
        public final String fileName;
        /**
         * Holds the expected size on a skip and the counted bytes on a fresh write. For clipboard
         * results it is the character count of the trimmed text.
         */
        public final long byteSize;
        /** 服务端原始蓝图格式。 */
        public final String sourceFormat;
        /** 落盘文件能否被投影模组直接加载。 */
        public final boolean litematica;
        public final boolean skipped;
        /** 投递方式为剪贴板：内容已复制到系统剪贴板，[file] 为 null。 */
        public final boolean clipboard;

        /**
         * File results only; the clipboard flag is fixed to false.
         */
        Result(Path file, String fileName, long byteSize, String sourceFormat, boolean litematica, boolean skipped) {
            this(file, fileName, byteSize, sourceFormat, litematica, skipped, false);
        }

        Result(Path file, String fileName, long byteSize, String sourceFormat, boolean litematica, boolean skipped,
               boolean clipboard) {
            this.file = file;
            this.fileName = fileName;
            this.byteSize = byteSize;
            this.sourceFormat = sourceFormat;
            this.litematica = litematica;
            this.skipped = skipped;
            this.clipboard = clipboard;
        }

        /**
         * No path and no name, and litematica is false because nothing is saved.
         */
        static Result clipboard(long byteSize, String sourceFormat) {
            return new Result(null, null, byteSize, sourceFormat, false, false, true);
        }

        /**
         * The clipboard case is checked first, so a clipboard result never reads the null
         * fileName.
         */
        public String describe() {
            if (clipboard) {
                return "已复制 " + SourceFormat.displayName(sourceFormat) + " 蓝图到剪贴板，在模板管理器里粘贴即可";
            }
            if (skipped) return "已存在，跳过：" + fileName;
            return "已下载 " + fileName;
        }
    }

    /**
     * 下载该蓝图当前版本的原始蓝图文件。
     *
     * @param summary 蓝图摘要（提供标题与版本号）
     */
    public Result download(BlueprintSummary summary, ProgressListener progress) throws IOException {
        // A missing currentVersion falls back to version 1.
        if (summary == null) throw new McsException("蓝图不能为空");
        int versionNumber = summary.currentVersion == null ? 1 : summary.currentVersion.number;
        // The six-argument overload fetches the version detail itself, so the name and format come
        // from the server.
        return download(summary.id, versionNumber, summary.title, null, null, progress);
    }

    /**
     * 用已拉取到的版本详情下载：省去版本详情的重复请求；没有标题，文件名以蓝图 id 兜底。
     */
    public Result download(String blueprintId, BlueprintVersion.Detail detail,
                           ProgressListener progress) throws IOException {
        // The title is null here, so the base name comes from the shortened id, e.g.
        // "blueprint-abcdef12.schem".
        if (detail == null) throw new McsException("版本详情不能为空");
        String fileName = buildFileName(null, blueprintId, detail.originalFilename, detail.sourceFormat);
        return transfer(blueprintId, detail.number, null, fileName, detail.sourceFormat,
                detail.originalSourceByteSize, progress);
    }

    /**
     * 用已知版本信息下载；文件名、格式与预期大小以服务端的版本详情为准。
     */
    public Result download(String blueprintId, int versionNumber, String title,
                           String originalFilename, String sourceFormat, ProgressListener progress) throws IOException {
        // 以版本详情为准：文件名、格式与预期大小都取自它
        BlueprintVersion.Detail detail = client.getVersion(blueprintId, versionNumber);
        // A non-null title wins over the id for the base name; the extension comes from the
        // server's original filename when it has a valid one.
        String fileName = buildFileName(title, blueprintId, detail.originalFilename, detail.sourceFormat);
        return transfer(blueprintId, versionNumber, title, fileName, detail.sourceFormat,
                detail.originalSourceByteSize, progress);
    }

    /** 已定好文件名后的统一传输流程：下载原始蓝图，剪贴板投递进剪贴板，否则落盘。 */
    private Result transfer(String blueprintId, int versionNumber, String title, String fileName,
                            String sourceFormat, long expectedBytes, ProgressListener progress) throws IOException {
        // Clipboard delivery is decided before any directory lookup, so that path never asks the
        // sink for a directory.
        if (SourceFormat.delivery(sourceFormat) == SourceFormat.Delivery.CLIPBOARD) {
            return transferToClipboard(blueprintId, versionNumber, sourceFormat, progress);
        }
        // The temporary file and the final file both live in this directory, so the move stays
        // inside one folder.
        Path directory = sink.targetDirectory(sourceFormat);
        Path target = directory.resolve(fileName);

        // 幂等：同名文件大小一致即视为已下载——重复点「下载」不刷碎片文件。
        // 跳过也记录索引
        if (Files.isRegularFile(target) && expectedBytes > 0) {
            long size = Files.size(target);
            // The skip needs a known positive expected size, so a size of 0 or less never skips
            // and always downloads again.
            if (size == expectedBytes) {
                // Records expectedBytes, which equals the existing file's size at this point.
                remember(blueprintId, title, versionNumber, target, expectedBytes);
                return new Result(target, fileName, expectedBytes, sourceFormat,
                        SourceFormat.isDirectlyUsable(sourceFormat), true);
            }
        }
        // 与既有文件同名但大小不一致：落盘时加序号，尽量不覆盖用户自己的文件
        target = uniquify(target);

        LOG.info("开始下载蓝图 {} v{} → {}", blueprintId, versionNumber, target);
        // Opened outside the try, but the finally below always closes it, whether the body was
        // read or not.
        HttpResponse response = client.openVersionSource(blueprintId, versionNumber);
        // Named after the built name, not the possibly suffixed target, so the leftover from an
        // earlier failure with the same name is overwritten.
        Path temp = directory.resolve(fileName + TEMP_SUFFIX);
        // Declared outside the try so the byte count is still available for remember and the
        // Result.
        long written = 0;
        try {
            if (!response.isSuccessful()) {
                throw new McsException("下载失败：HTTP " + response.status() + " " + response.reason());
            }
            long total = response.contentLength();
            // An unknown length (0 or less) falls back to the server's expected size; if that is
            // also 0, the pre-check passes and only the per-chunk check enforces the cap.
            if (total <= 0) total = expectedBytes;
            if (total > config.maxDownloadBytes) {
                throw new McsException("蓝图体积 " + total + " 字节，超过配置上限 " + config.maxDownloadBytes
                        + " 字节，已取消下载");
            }
            InputStream in = response.body();
            if (in == null) throw new McsException("下载失败：响应没有内容");
            // Try-with-resources closes the temporary stream before the move below runs.
            try (OutputStream out = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    written += read;
                    // The check runs before the write, so the temporary file never holds more than
                    // the cap. With a cap of 20000, the second 16384-byte chunk makes written
                    // 32768 and aborts.
                    if (written > config.maxDownloadBytes) {
                        throw new McsException("下载超过配置上限 " + config.maxDownloadBytes + " 字节，已中断");
                    }
                    out.write(buffer, 0, read);
                    if (progress != null) progress.onProgress(written, total);
                }
            }
            // A body of zero bytes is treated as a failure, not as a valid empty file.
            if (written == 0) {
                throw new McsException("下载失败：服务端返回了空文件");
            }
            // Runs only after every check has passed; any exception above skips it and deletes the
            // temporary file instead.
            moveIntoPlace(temp, target);
        } catch (IOException | RuntimeException e) {
            deleteQuietly(temp); // 失败/中止时清掉半截文件，不让它躺在蓝图目录里
            // Rethrows the original exception so callers see the real cause, not a cleanup error.
            throw e;
        } finally {
            try {
                // A close failure is swallowed so it cannot replace an exception already in
                // flight.
                response.close();
            } catch (IOException ignored) {
            }
        }

        // Formats the mod cannot load are still saved; only the flag and a warning differ.
        boolean litematica = SourceFormat.isDirectlyUsable(sourceFormat);
        if (!litematica) {
            LOG.warn("下载的 {} 是 {} 格式，投影模组无法直接加载", fileName, sourceFormat);
        }
        // Records the bytes actually received, which may differ from the expected size when the
        // server sent no length.
        remember(blueprintId, title, versionNumber, target, written);
        // 通知 sink 文件已写入
        sink.onSchematicWritten(target);
        // The name is read back from the target so the result reflects any uniquified suffix.
        return new Result(target, target.getFileName().toString(), written, sourceFormat, litematica, false);
    }

    /** 剪贴板投递：内容下载进内存，复制到系统剪贴板，不落盘、不进索引。 */
    private Result transferToClipboard(String blueprintId, int versionNumber, String sourceFormat,
                                       ProgressListener progress) throws IOException {
        LOG.info("开始下载蓝图 {} v{} → 剪贴板（{} 格式）", blueprintId, versionNumber, sourceFormat);
        HttpResponse response = client.openVersionSource(blueprintId, versionNumber);
        try {
            if (!response.isSuccessful()) {
                throw new McsException("下载失败：HTTP " + response.status() + " " + response.reason());
            }
            // Unlike the file path, there is no fallback to an expected size, so progress may
            // report a total of -1 or 0.
            long total = response.contentLength();
            if (total > config.maxDownloadBytes) {
                throw new McsException("蓝图体积 " + total + " 字节，超过配置上限 " + config.maxDownloadBytes
                        + " 字节，已取消");
            }
            InputStream in = response.body();
            if (in == null) throw new McsException("下载失败：响应没有内容");
            // The whole body is held in memory; the per-chunk cap check bounds its size.
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long read = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                read += count;
                if (read > config.maxDownloadBytes) {
                    throw new McsException("下载超过配置上限，已中断");
                }
                collected.write(buffer, 0, count);
                if (progress != null) progress.onProgress(read, total);
            }
            // Decoded as UTF-8 and trimmed, so a body made only of whitespace counts as empty.
            String content = new String(collected.toByteArray(), StandardCharsets.UTF_8).trim();
            if (content.isEmpty()) {
                throw new McsException("下载失败：服务端返回了空内容");
            }
            // A false return from the platform becomes an exception, so a clipboard Result always
            // means the copy succeeded.
            if (!platform.copyToClipboard(content)) {
                throw new McsException("复制到剪贴板失败（平台未实现剪贴板）");
            }
            LOG.info("已复制 {} 字节到剪贴板", content.length());
            // Reports the character count of the trimmed text, which is smaller than the byte
            // count for multi-byte characters.
            return Result.clipboard(content.length(), sourceFormat);
        } finally {
            try {
                response.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** 记入「蓝图 ↔ 文件」索引；记录失败不阻断下载，只记日志。 */
    private void remember(String blueprintId, String title, int versionNumber, Path file, long byteSize) {
        if (index == null) return;
        try {
            // Only RuntimeException is caught and logged, so an index error never fails a download
            // that has already finished.
            index.record(blueprintId, title, versionNumber, file, byteSize);
        } catch (RuntimeException e) {
            LOG.warn("记录下载失败 {}: {}", blueprintId, e.toString());
        }
    }

    /**
     * 决定落盘文件名：优先用户标题，扩展名优先取原始文件名，
     * 退而取 [SourceFormat] 对应的扩展名，再退 .bin。
     */
    static String buildFileName(String title, String blueprintId, String originalFilename, String sourceFormat) {
        // The sanitizer falls back to the short id when the title is unusable.
        String base = SchematicSink.sanitizeFileName(title, shortId(blueprintId));
        String extension = extensionOf(originalFilename);
        if (extension == null) extension = SourceFormat.extensionOf(sourceFormat);
        if (extension == null) extension = ".bin";
        // Prevents a doubled extension: the title "house.litematic" with ".litematic" stays as is.
        // The comparison lowercases only the base name.
        if (base.toLowerCase(Locale.ROOT).endsWith(extension)) return base;
        return base + extension;
    }

    private static String extensionOf(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        // Rejects names with no dot, a leading dot such as ".hidden", or a trailing dot.
        if (dot <= 0 || dot == fileName.length() - 1) return null;
        String extension = fileName.substring(dot);
        // The length includes the dot, so at most 11 characters can follow it.
        if (extension.length() > 12) return null; // 不可能是扩展名
        // 扩展名只该含字母数字；含别的字符不当扩展名
        for (int i = 1; i < extension.length(); i++) {
            char c = extension.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!allowed) return null;
        }
        // Lowercased, so "Castle.SCHEM" yields ".schem".
        return extension.toLowerCase(Locale.ROOT);
    }

    private static String shortId(String blueprintId) {
        // Uses at most the first 8 characters: the id "abcdef123456" gives "blueprint-abcdef12".
        if (blueprintId == null || blueprintId.isEmpty()) return "blueprint";
        return "blueprint-" + blueprintId.substring(0, Math.min(8, blueprintId.length()));
    }

    /** 目标已存在（大小不一致的同名文件）时找一个空闲序号名：name (2).ext、name (3).ext… */
    private static Path uniquify(Path target) {
        if (!Files.exists(target)) return target;
        String fileName = target.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // Splits at the last dot, so "house.litematic" becomes "house (2).litematic"; a name
        // without an extension gets the suffix at its end.
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        Path parent = target.getParent();
        // Tries suffixes 2 to 999; if all are taken, it returns the original target, which the
        // move will then overwrite.
        for (int i = 2; i < 1000; i++) {
            Path candidate = parent.resolve(base + " (" + i + ")" + extension);
            if (!Files.exists(candidate)) return candidate;
        }
        return target;
    }

    /** 原子换名落盘，文件系统（跨设备等）不支持原子移动时退回普通换名。 */
    private static void moveIntoPlace(Path temp, Path target) throws IOException {
        try {
            // REPLACE_EXISTING lets the move succeed even when the target exists, such as when the
            // uniquify search fell back to the original name.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback still replaces an existing target but gives up atomicity, so readers
            // may briefly see a partial file.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            // Failures are ignored because this runs only while another exception is being
            // rethrown.
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    public Path targetDirectory() {
        return sink.targetDirectory();
    }

    public boolean hasSchematicProvider() {
        // A schematic mod counts as present whenever the platform reports a non-null mod id.
        return platform.schematicModId() != null;
    }
}
