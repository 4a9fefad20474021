package com.velralia.netschematic.fabric;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.platform.Platforms;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.velralia.netschematic.fabric.FabricGame.*;
import static org.junit.jupiter.api.Assertions.*;

/** One fetch per blueprint version; a failed one is not fetched again until the client changes. */
class FabricPreviewCacheTest {

    @Test
    void fetchesEachVersionOnceAndRemembersFailures(@TempDir Path other) throws Exception {
        McsClient client = McsFixture.core(SERVER, new Platforms.Standalone(other), "", "").client();
        FabricPreviewCache cache = new FabricPreviewCache(new FabricPlatform(), client);
        String path = "/blueprints/bp-0002/versions/1/preview";
        long before = requests(path);
        assertNull(cache.get("bp-0002", 1), "never blocks");
        await("texture", () -> cache.get("bp-0002", 1) != null);
        assertEquals(before + 1, requests(path));

        String missing = "/blueprints/bp-none/versions/1/preview";
        cache.get("bp-none", 1);
        await("failure", () -> requests(missing) == 1 && cache.get("bp-none", 1) == null);
        for (int i = 0; i < 5; i++) {
            assertNull(cache.get("bp-none", 1));
            frame();
        }
        assertEquals(1, requests(missing));
        cache.updateClient(client);
        cache.get("bp-none", 1);
        await("retried with the new client", () -> requests(missing) == 2);
    }
}
