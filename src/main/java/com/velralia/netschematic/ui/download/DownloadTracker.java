package com.velralia.netschematic.ui.download;

import com.velralia.netschematic.core.download.DownloadIndex;
import com.velralia.netschematic.core.download.DownloadManager;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.DownloadStatus;
import com.velralia.netschematic.ui.widget.list.BlueprintListEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the download state of each blueprint, keyed by blueprint id rather than by list entry.
 *
 * <p>{@link #statusFor(BlueprintCard)} precedence: tracked in-memory state (running, done, skipped,
 * copied or failed) → the recorded on-disk download from the {@link DownloadIndex} (outdated when the
 * card's version is newer) → idle. Nothing is cleared on completion.
 */
public final class DownloadTracker implements BlueprintListEntry.DownloadStatusProvider {

    private static final Logger LOG = LoggerFactory.getLogger("netschematic/Progress");

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /** Persisted downloads; may be null. */
    private final DownloadIndex index;

    public DownloadTracker() {
        this(null);
    }

    public DownloadTracker(DownloadIndex index) {
        this.index = index;
    }

    @Override
    public DownloadStatus statusFor(BlueprintCard card) {
        if (card == null) {
            return DownloadStatus.IDLE;
        }
        Entry entry = entries.get(card.id);
        if (entry != null) {
            DownloadStatus current = entry.status;
            if (!current.isRunning()) {
                return current;
            }
            long downloaded = entry.downloaded.get();
            long total = entry.total;
            DownloadStatus snapshot = entry.progressSnapshot;
            // Reuses the cached snapshot while both counters are unchanged, so a per-frame poll
            // allocates only when progress moves.
            if (snapshot == null || snapshot.downloaded != downloaded || snapshot.total != total) {
                snapshot = DownloadStatus.running(downloaded, total);
                entry.progressSnapshot = snapshot;
            }
            // The status may have finished since the read above — never report that as running.
            return entry.status.isRunning() ? snapshot : entry.status;
        }
        // No tracked state → show what is recorded on disk.
        return historicalStatus(card);
    }

    private DownloadStatus historicalStatus(BlueprintCard card) {
        if (index == null) {
            return DownloadStatus.IDLE;
        }
        DownloadIndex.Entry recorded = index.get(card.id);
        if (recorded == null) {
            return DownloadStatus.IDLE;
        }
        // A recorded version of zero or less means the version is unknown, so it is never reported
        // as outdated.
        if (recorded.versionNumber > 0 && card.versionNumber > recorded.versionNumber) {
            return DownloadStatus.outdated(recorded.path, recorded.versionNumber);
        }
        return DownloadStatus.recorded(recorded.path);
    }

    /** True when there is a running download for this blueprint id. */
    public boolean isDownloading(String blueprintId) {
        Entry entry = entries.get(blueprintId);
        return entry != null && entry.status.isRunning();
    }

    /**
     * Starts tracking a download and returns the listener to pass to
     * {@link com.velralia.netschematic.core.download.DownloadManager#download}.
     */
    public DownloadManager.ProgressListener begin(final String blueprintId) {
        final Entry entry = new Entry();
        // Replaces any earlier finished or failed entry for this id, so a new download starts
        // again from zero bytes.
        entries.put(blueprintId, entry);
        return new DownloadManager.ProgressListener() {
            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                entry.downloaded.set(downloadedBytes);
                // A non-positive total is treated as unknown and keeps the last known total rather
                // than resetting it.
                if (totalBytes > 0) {
                    entry.total = totalBytes;
                }
            }
        };
    }

    /** Marks the download finished with a human-readable result line. */
    public void complete(String blueprintId, DownloadManager.Result result) {
        Entry entry = entries.get(blueprintId);
        // Without a result the line falls back to a fixed completion text and the path stays null.
        String line = result == null ? "完成" : result.describe();
        String path = result == null || result.file == null ? null : result.file.toString();
        DownloadStatus status;
        if (result != null && result.clipboard) {
            status = DownloadStatus.copied(line);
        } else if (result != null && result.skipped) {
            status = DownloadStatus.skipped(path, line);
        } else {
            status = DownloadStatus.done(path, line);
        }
        if (entry != null) {
            entry.status = status;
        } else {
            entries.put(blueprintId, finishedEntry(status));
        }
        LOG.info("下载完成 {}：{}", blueprintId, line);
    }

    /** Marks the download failed with a human-readable reason. */
    public void fail(String blueprintId, String reason) {
        DownloadStatus status = DownloadStatus.failed(reason);
        Entry entry = entries.get(blueprintId);
        if (entry != null) {
            entry.status = status;
        } else {
            entries.put(blueprintId, finishedEntry(status));
        }
        LOG.warn("下载失败 {}：{}", blueprintId, reason);
    }

    /** Forgets a blueprint's download state. */
    public void clear(String blueprintId) {
        entries.remove(blueprintId);
    }

    private static Entry finishedEntry(DownloadStatus status) {
        Entry entry = new Entry();
        entry.status = status;
        return entry;
    }

    /** True if any tracked download is still running. */
    public boolean hasActiveDownload() {
        for (Entry entry : entries.values()) {
            // Entries are never removed on completion, so this walks every id tracked since the
            // last clear.
            if (entry.status.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return entries.size();
    }

    /** Progress atomics are written by the download thread and read on the client thread. */
    private static final class Entry {
        final AtomicLong downloaded = new AtomicLong();
        volatile long total;
        volatile DownloadStatus status = DownloadStatus.IDLE;
        /** Cached RUNNING snapshot, reused until byte counters change (avoids per-frame allocation). */
        volatile DownloadStatus progressSnapshot;

        Entry() {
            // A new entry starts as running with zero bytes of an unknown total; finishedEntry
            // overwrites this at once.
            status = DownloadStatus.running(0L, 0L);
        }
    }
}
