/*
 * Downloads blueprints from the MCS replacement into temporary game directories, each test with
 * its own directory and a core whose config the fixture writes there, while one server serves the
 * whole class. The tests cover where files land for each format, skipping a repeated request,
 * clipboard delivery, the size cap and refused versions, and renaming on a name clash. They also
 * check the download index as read by a fresh core after a simulated restart.
 */
package com.velralia.netschematic.core.download;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platform;
import com.velralia.netschematic.core.platform.Platforms;
import com.velralia.netschematic.ui.download.DownloadLauncher;
import com.velralia.netschematic.ui.download.DownloadTracker;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.DownloadStatus;
import mcsreplacement.McsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** Downloads through DownloadManager (and DownloadLauncher) from the MCS replacement into a temp game directory. */
class DownloadJobTest {
    static McsServer server;

    @BeforeAll
    static void start() throws Exception {
        server = McsFixture.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** A platform with a clipboard that records what it is given. */
    static final class ClipboardPlatform implements Platform {
        /**
         * Root directory for this platform; copied records every clipboard write in order.
         */
        final Path dir;
        final List<String> copied = new ArrayList<>();
        ClipboardPlatform(Path dir) { this.dir = dir; }
        @Override public String loaderName() { return "test"; }
        @Override public String minecraftVersion() { return "1.20.1"; }
        @Override public String modVersion() { return "test"; }
        @Override public Path gameDirectory() { return dir; }
        @Override public boolean isModLoaded(String modId) { return false; }
        /**
         * Runs client-thread work inline on the calling thread, so that work finishes before the
         * calling method goes on.
         */
        @Override public void executeOnClientThread(Runnable task) { task.run(); }
        /**
         * ArrayList.add returns true here, so this clipboard reports success on every write.
         */
        @Override public boolean copyToClipboard(String text) { return copied.add(text); }
    }

    private static NetSchematicCore core(Path game, String extra) throws Exception {
        // extra is spliced in after the last setting of the JSON object, so it must start with a
        // comma, as in ,"maxDownloadBytes":100.
        return McsFixture.core(server, new Platforms.Standalone(game), "", extra);
    }

    @Test
    void launcherWritesIntoTheFormatFolderThenSkipsASecondRequest(@TempDir Path game) throws Exception {
        NetSchematicCore core = core(game, "");
        DownloadTracker tracker = new DownloadTracker(core.downloadIndex());
        DownloadLauncher launcher = new DownloadLauncher(core, tracker);
        BlueprintCard card = BlueprintCard.builder("bp-0024", "Cliffside Tower").format("world_edit").build();
        AtomicReference<String> message = new AtomicReference<>();

        // The launcher queues the work on the platform's background thread; drain waits for that
        // work before the file and message are checked.
        launcher.download(card, 1, card.title, (text, color) -> message.set(text));
        McsFixture.drain(core);
        // A world_edit card lands in config/worldedit/schematics, named from the title with a
        // .schem extension.
        Path file = game.resolve("config/worldedit/schematics/Cliffside Tower.schem");
        assertArrayEquals(Files.readAllBytes(McsFixture.DATA.resolve("files/bp-0024-v1.schem")), Files.readAllBytes(file));
        assertEquals(Strings.tr("netschematic.message.saved_to", file.getParent()), message.get());
        assertEquals(DownloadStatus.Phase.DONE, tracker.statusFor(card).phase);

        // This repeats the same card and version; the index already holds version 1, so the
        // request is skipped and the message names the existing file.
        launcher.download(card, 1, card.title, (text, color) -> message.set(text));
        McsFixture.drain(core);
        assertEquals(Strings.tr("netschematic.message.skip", "Cliffside Tower.schem"), message.get());
        assertEquals(DownloadStatus.Phase.SKIPPED, tracker.statusFor(card).phase);
        assertEquals(1, core.downloadIndex().get("bp-0024").versionNumber);
    }

    @Test
    void gadgetsBlueprintGoesToTheClipboardOrFailsWithoutOne(@TempDir Path game) throws Exception {
        ClipboardPlatform platform = new ClipboardPlatform(game.resolve("a"));
        NetSchematicCore core = McsFixture.core(server, platform, "", "");
        DownloadManager.Result result = core.downloads().download("bp-0017", 1, "Gadget Fountain", null, null, null);
        // A gadgets blueprint is expected as trimmed clipboard text, with no file, no schematics
        // folder and no index entry.
        assertTrue(result.clipboard);
        assertNull(result.file);
        String text = new String(Files.readAllBytes(McsFixture.DATA.resolve("files/bp-0017-v1.txt")), StandardCharsets.UTF_8);
        assertEquals(List.of(text.trim()), platform.copied);
        assertFalse(Files.exists(game.resolve("a/schematics")));
        assertNull(core.downloadIndex().get("bp-0017"));

        // Directory b uses the Standalone platform, whose clipboard step is expected to fail with
        // an McsException whose message holds the expected non-ASCII words.
        McsException e = assertThrows(McsException.class, () -> core(game.resolve("b"), "").downloads()
                .download("bp-0017", 1, "Gadget Fountain", null, null, null));
        assertTrue(e.getMessage().contains("剪贴板"), e.getMessage());
    }

    @Test
    void sizeLimitAndRefusedVersionsLeaveNoFile(@TempDir Path game) throws Exception {
        DownloadManager small = core(game, ",\"maxDownloadBytes\":100").downloads();
        McsException tooBig = assertThrows(McsException.class,
                () -> small.download("bp-0025", 1, "Stone Bridge", null, null, null));
        // With a 100-byte cap, the refusal names the limit. Asking for bp-0026 v3, which is still
        // processing, is refused with status 409.
        assertTrue(tooBig.getMessage().contains("100"), tooBig.getMessage());
        McsException processing = assertThrows(McsException.class,
                () -> core(game, "").downloads().download("bp-0026", 3, "蜂蜜农场", null, null, null));
        assertTrue(processing.getMessage().contains("409"), processing.getMessage());
        // Files.list throws if the folder is missing, so this also expects the failed downloads to
        // have created the schematics folder before failing and to have left no file in it.
        try (var files = Files.list(game.resolve("schematics"))) {
            assertEquals(0, files.count(), "no target and no .part file");
        }
    }

    @Test
    void aClashingFileOfAnotherSizeGetsANumberedName(@TempDir Path game) throws Exception {
        Path mine = game.resolve("schematics/Stone Bridge.litematic");
        Files.createDirectories(mine.getParent());
        Files.write(mine, "mine".getBytes(StandardCharsets.UTF_8));
        DownloadManager.Result result = core(game, "").downloads()
                .download("bp-0025", 1, "Stone Bridge", null, null, null);
        // The existing four-byte file differs in size from the download, so the download takes the
        // next free name with (2) and leaves the user's file untouched.
        assertEquals("Stone Bridge (2).litematic", result.fileName);
        assertFalse(result.skipped);
        assertTrue(result.litematica);
        assertEquals("mine", Files.readString(mine));
    }

    @Test
    void theIndexMarksEarlierAndOutdatedDownloadsAcrossRestarts(@TempDir Path game) throws Exception {
        DownloadManager.Result result = core(game, "").downloads()
                .download("bp-0005", 2, "Skylark Airship", null, null, null);
        BlueprintCard v2 = BlueprintCard.builder("bp-0005", "Skylark Airship").version(2).build();
        BlueprintCard v3 = BlueprintCard.builder("bp-0005", "Skylark Airship").version(3).build();

        // A new core on the same directory rereads the index from disk, which stands in for a game
        // restart.
        DownloadTracker restarted = new DownloadTracker(core(game, "").downloadIndex());
        DownloadStatus same = restarted.statusFor(v2);
        assertEquals(DownloadStatus.Phase.DONE, same.phase);
        // A DONE status carries the absolute file path as its detail. Asking about v3 when v2 is
        // on disk reports OUTDATED, with the earlier version number in the summary.
        assertEquals(result.file.toAbsolutePath().toString(), same.detail);
        DownloadStatus outdated = restarted.statusFor(v3);
        assertEquals(DownloadStatus.Phase.OUTDATED, outdated.phase);
        assertEquals(Strings.tr("netschematic.card.downloaded_earlier", 2), outdated.summary);

        Files.delete(result.file);
        // Once the file is gone, the index entry no longer counts and the card goes back to IDLE.
        assertEquals(DownloadStatus.Phase.IDLE, new DownloadTracker(core(game, "").downloadIndex()).statusFor(v3).phase);
    }
}
