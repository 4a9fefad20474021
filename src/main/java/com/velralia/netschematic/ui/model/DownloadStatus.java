package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.core.model.SourceFormat;
import com.velralia.netschematic.ui.i18n.Strings;

/**
 * Immutable snapshot of one card's download. A new instance is created on every
 * phase change instead of mutating the old one.
 */
public final class DownloadStatus {

    public enum Phase {
        /** No action in progress; the card shows its idle download button. */
        IDLE,
        /** Download (or clipboard fetch) in progress. */
        RUNNING,
        /** Download finished. */
        DONE,
        /** Content copied to the clipboard. */
        COPIED,
        /** Already downloaded earlier. */
        SKIPPED,
        /** Already downloaded earlier, but at an older recorded version. */
        OUTDATED,
        /**
         * Terminal failure; detail and summary both carry the same message, and the button offers
         * a retry.
         */
        FAILED
    }

    /** Shared idle instance. */
    public static final DownloadStatus IDLE = new DownloadStatus(Phase.IDLE, 0, 0, null, null);

    /**
     * Never null for instances built here; every factory passes a fixed phase.
     */
    public final Phase phase;
    /** Bytes received so far (RUNNING only). */
    public final long downloaded;
    /** Total bytes, or 0 or less when unknown (indeterminate progress). */
    public final long total;
    /** Diagnostic detail for the result. */
    public final String detail;
    /** Short user-facing result. */
    public final String summary;

    private DownloadStatus(Phase phase, long downloaded, long total, String detail, String summary) {
        this.phase = phase;
        this.downloaded = downloaded;
        this.total = total;
        this.detail = detail;
        this.summary = summary;
    }

    /**
     * Progress snapshot; a total of 0 or less makes fraction() and percent() report -1.
     */
    public static DownloadStatus running(long downloaded, long total) {
        return new DownloadStatus(Phase.RUNNING, downloaded, total, null, null);
    }

    /**
     * The file path goes into detail, so detail holds a path for DONE, SKIPPED and OUTDATED but
     * the error text for FAILED.
     */
    public static DownloadStatus done(String filePath, String summary) {
        return new DownloadStatus(Phase.DONE, 0, 0, filePath, summary);
    }

    public static DownloadStatus copied(String summary) {
        return new DownloadStatus(Phase.COPIED, 0, 0, null, summary);
    }

    public static DownloadStatus skipped(String filePath, String summary) {
        return new DownloadStatus(Phase.SKIPPED, 0, 0, filePath, summary);
    }

    /** A DONE state without a summary. */
    public static DownloadStatus recorded(String filePath) {
        return new DownloadStatus(Phase.DONE, 0, 0, filePath, null);
    }

    /** Already downloaded, but at the given older recorded version. */
    public static DownloadStatus outdated(String filePath, int storedVersion) {
        // The summary is built from the stored version, so callers pass only the number.
        return new DownloadStatus(Phase.OUTDATED, 0, 0, filePath,
                Strings.tr("netschematic.card.downloaded_earlier", storedVersion));
    }

    public static DownloadStatus failed(String message) {
        return new DownloadStatus(Phase.FAILED, 0, 0, message, message);
    }

    public boolean isRunning() {
        return phase == Phase.RUNNING;
    }

    /** True for terminal states, success or failure. */
    public boolean isFinished() {
        // IDLE and RUNNING are the only non-terminal phases; a new Phase must be added here if it
        // ends a download.
        return phase == Phase.DONE || phase == Phase.SKIPPED
                || phase == Phase.COPIED || phase == Phase.OUTDATED || phase == Phase.FAILED;
    }

    /** Progress as a {@code 0..1} fill fraction, or {@code -1} when indeterminate (no total). */
    public float fraction() {
        if (total <= 0) return -1f;
        // Float division, then clamped, so a downloaded count above the total (say 150 of 100)
        // still reads 1.0 rather than 1.5.
        float f = (float) downloaded / (float) total;
        return Math.max(0f, Math.min(1f, f));
    }

    /** Progress as a whole percent {@code 0..100}, or {@code -1} when indeterminate. */
    public int percent() {
        float f = fraction();
        // Truncates rather than rounds, so 0.999 reads 99 and 100 appears only once downloaded
        // reaches total.
        return f < 0f ? -1 : (int) (f * 100f);
    }

    /**
     * The card's download button label. {@code formatHint} is the source format for
     * the idle label — clipboard formats read “Copy”, file formats “Download”.
     */
    public String buttonLabel(String formatHint) {
        switch (phase) {
            case RUNNING: {
                int pct = percent();
                return pct < 0 ? Strings.tr("netschematic.button.downloading")
                        : Strings.tr("netschematic.button.download_progress", pct);
            }
            case DONE: return Strings.tr("netschematic.button.done");
            case COPIED: return Strings.tr("netschematic.button.copied");
            case SKIPPED: return Strings.tr("netschematic.button.exists");
            case OUTDATED: return Strings.tr("netschematic.button.outdated");
            case FAILED: return Strings.tr("netschematic.button.retry");
            default:
                // Reached for IDLE only; the idle label depends on the format hint instead of the
                // phase.
                return SourceFormat.delivery(formatHint) == SourceFormat.Delivery.CLIPBOARD
                        ? Strings.tr("netschematic.button.copy")
                        : Strings.tr("netschematic.button.download");
        }
    }

    @Override
    public String toString() {
        return "DownloadStatus{" + phase + " " + downloaded + "/" + total + "}";
    }
}
