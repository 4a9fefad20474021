/*
 * Checks NeoForge's SDL translation tables directly, and the preview cache on a standalone
 * platform outside the game. Unmapped keys give -1, modifier flags combine, and mouse buttons are
 * renumbered. The cache never blocks, fetches each version's preview once, and retries a failed
 * one only after updateClient.
 */
package com.velralia.netschematic.neoforge;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platforms;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.velralia.netschematic.neoforge.NeoForgeGame.*;
import static org.junit.jupiter.api.Assertions.*;

/** NeoForge's own SDL tables and preview cache rules. */
class NeoForgeInputAndPreviewTest {

    @Test
    void keysModifiersAndButtons() {
        assertEquals(67, SdlInput.key(new KeyEvent(6, 2)), "control+C is copy");
        assertEquals(88, SdlInput.key(new KeyEvent(27, 0)), "a plain X still maps");
        assertEquals(-1, SdlInput.key(new KeyEvent(5, 0)), "B is not mapped");
        assertEquals(257, SdlInput.key(new KeyEvent(88, 0)), "keypad Enter");
        // Flags 1 and 2 together give 3, so combined modifiers come through as a bit set.
        assertEquals(3, SdlInput.modifiers(new KeyEvent(80, 1 | 2)));
        // Buttons 1 to 4 come out as 0, 2, 1, 3: the second and third swap places.
        assertArrayEquals(new int[] {0, 2, 1, 3}, new int[] {SdlInput.button(1), SdlInput.button(2), SdlInput.button(3), SdlInput.button(4)});
    }

    @Test
    void previewsAreFetchedOncePerVersionAndFailuresUntilTheClientChanges(@TempDir Path dir) throws Exception {
        // The standalone platform fetches on the one shared I/O thread and registers there, so drain() waits for it.
        Platforms.Standalone platform = new Platforms.Standalone(dir);
        NetSchematicCore core = McsFixture.core(SERVER, platform, "", "");
        NeoForgePreviewCache cache = new NeoForgePreviewCache(platform, core.client());
        String path = "/blueprints/bp-0003/versions/1/preview";
        // Counts are taken relative to before because SERVER is shared across the JVM and may
        // already have served this path.
        long before = requests(path);
        assertNull(cache.get("bp-0003", 1), "never blocks");
        McsFixture.drain(core);
        assertNotNull(cache.get("bp-0003", 1));
        // One new request after two gets: the second get was answered from the cache.
        assertEquals(before + 1, requests(path));

        String missing = "/blueprints/bp-gone/versions/2/preview";
        assertNull(cache.get("bp-gone", 2));
        McsFixture.drain(core);
        // A failed fetch is remembered, so asking again after draining sends nothing and the path
        // keeps one request.
        assertNull(cache.get("bp-gone", 2));
        McsFixture.drain(core);
        assertEquals(1, requests(missing));
        // updateClient, even with the same client, clears the remembered failure, so the next get
        // fetches again and makes the second request.
        cache.updateClient(core.client());
        cache.get("bp-gone", 2);
        McsFixture.drain(core);
        assertEquals(2, requests(missing));
    }
}
