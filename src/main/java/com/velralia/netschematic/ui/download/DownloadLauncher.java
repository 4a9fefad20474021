package com.velralia.netschematic.ui.download;

import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.download.DownloadManager;
import com.velralia.netschematic.ui.Color;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;

import java.io.IOException;

/**
 * Starts a blueprint download on the platform's download executor, records its byte-level progress
 * through {@link DownloadTracker}, and reports start and outcome through the caller's
 * {@link MessageSink} (the outcome is re-entered on the client thread).
 */
public final class DownloadLauncher {

    final NetSchematicCore core;
    final DownloadTracker downloads;

    public DownloadLauncher(NetSchematicCore core, DownloadTracker downloads) {
        this.core = core;
        this.downloads = downloads;
    }

    /** Receives a human-readable status message and its colour for the screen. */
    public interface MessageSink {
        void setMessage(String text, int color);
    }

    /**
     * Starts a background download of {@code card} at {@code versionNumber}. A second trigger for an
     * already-running blueprint only shows the "downloading" message.
     */
    public void download(BlueprintCard card, int versionNumber, String title, MessageSink sink) {
        // The check and the begin call below are not atomic; two triggers racing on different
        // threads could both start a download for the same id.
        if (downloads.isDownloading(card.id)) {
            sink.setMessage(Strings.tr("netschematic.message.downloading", title), Color.TEXT_ACCENT);
            return;
        }
        // Registers the running entry before the task is queued, so a repeated click sees it as
        // downloading at once.
        DownloadManager.ProgressListener listener = downloads.begin(card.id);
        sink.setMessage(Strings.tr("netschematic.message.start", title), Color.TEXT_ACCENT);
        core.platform().downloadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the download executor thread; the listener writes byte counters that
                    // the client thread reads through the tracker.
                    DownloadManager.Result result = core.downloads()
                            .download(card.id, versionNumber, title, null, null, listener);
                    // The tracker is updated off the client thread, before the message is posted,
                    // so the list can show the final state even before the message appears.
                    downloads.complete(card.id, result);
                    final String line = result.clipboard ? result.describe()
                            : result.skipped ? Strings.tr("netschematic.message.skip", result.fileName)
                            : Strings.tr("netschematic.message.saved_to", result.file.getParent());
                    core.platform().executeOnClientThread(new Runnable() {
                        @Override public void run() { sink.setMessage(line, Color.TEXT_SUCCESS); }
                    });
                } catch (IOException | RuntimeException error) {
                    // Some exceptions carry no message; toString at least gives the exception
                    // class name.
                    final String message = error.getMessage() != null ? error.getMessage() : error.toString();
                    downloads.fail(card.id, message);
                    core.platform().executeOnClientThread(new Runnable() {
                        @Override public void run() {
                            sink.setMessage(Strings.tr("netschematic.message.failed", message), Color.TEXT_ERROR);
                        }
                    });
                }
            }
        });
    }
}
