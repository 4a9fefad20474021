/*
 * Checks the settings rules: ApiKeys trimming and character checks,
 * NetSchematicConfig.normalized() repairing bad values into a copy, and NetSchematicCore reading,
 * rewriting and rereading config/netschematic.json under a Standalone game directory.
 */
package com.velralia.netschematic.core;

import com.velralia.netschematic.core.platform.Platforms;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    @Test
    void keyNormalisationAndSafety() {
        // A null key and a whitespace-only key both normalise to the empty string, and the empty
        // key still counts as safe, so having no key is a valid state.
        assertEquals("", ApiKeys.normalize(null));
        assertEquals("", ApiKeys.normalize("  \t"));
        assertEquals("abc", ApiKeys.normalize(" abc\n"));
        assertTrue(ApiKeys.isSafe(""));
        assertTrue(ApiKeys.isSafe("mcs_AZaz09-._~+/="));
        assertFalse(ApiKeys.isSafe("a b"));
        // A key carrying CR LF would start a new header line once placed in Authorization, so it
        // must be rejected, as must non-ASCII text and a 4097-character key.
        assertFalse(ApiKeys.isSafe("a\r\nX-Evil: 1"));
        assertFalse(ApiKeys.isSafe("ключ"));
        assertFalse(ApiKeys.isSafe("k".repeat(4097)));
    }

    @Test
    void normalisationRestoresDefaultsAndCleansUrls() {
        NetSchematicConfig c = new NetSchematicConfig();
        c.apiKey = null;
        c.baseUrl = " http://127.0.0.1:9000// ";
        c.uploadUrl = null;
        c.requestsPerSecond = Double.NaN;
        c.requestBurst = 0;
        c.maxRetries = -1;
        c.pageSize = 0;
        c.maxDownloadBytes = 0;
        // Every field set above is invalid: a NaN rate, zero burst, page size and byte cap, and
        // negative retries. normalized() is expected to restore the defaults of a fresh config,
        // trim the URL, drop its trailing slashes and derive uploadUrl as baseUrl plus /upload.
        NetSchematicConfig n = c.normalized();
        NetSchematicConfig d = new NetSchematicConfig();
        assertEquals("", n.apiKey);
        assertFalse(n.hasApiKey());
        assertEquals("http://127.0.0.1:9000", n.baseUrl);
        assertEquals("http://127.0.0.1:9000/upload", n.uploadUrl);
        assertEquals(d.requestsPerSecond, n.requestsPerSecond);
        assertEquals(d.requestBurst, n.requestBurst);
        assertEquals(d.maxRetries, n.maxRetries);
        assertEquals(d.pageSize, n.pageSize);
        assertEquals(d.maxDownloadBytes, n.maxDownloadBytes);
        assertEquals(" http://127.0.0.1:9000// ", c.baseUrl, "normalized() returns a copy");

        // Only http or https URLs survive; an ftp scheme or text that is not a URL falls back to
        // McsClient.DEFAULT_BASE_URL.
        c.baseUrl = "ftp://h/";
        assertEquals(McsClient.DEFAULT_BASE_URL, c.normalized().baseUrl);
        c.baseUrl = "not a url";
        assertEquals(McsClient.DEFAULT_BASE_URL, c.normalized().baseUrl);
    }

    @Test
    void settingsRoundTripThroughTheFile(@TempDir Path game) throws Exception {
        Path file = game.resolve("config/netschematic.json");
        Files.createDirectories(file.getParent());
        Files.write(file, "{\"baseUrl\":\"http://127.0.0.1:1/\",\"pageSize\":5}".getBytes(StandardCharsets.UTF_8));
        NetSchematicCore core = new NetSchematicCore(new Platforms.Standalone(game));
        assertEquals("http://127.0.0.1:1", core.config().baseUrl);
        assertEquals(5, core.config().pageSize);
        assertEquals(3, core.config().maxRetries, "absent fields keep their defaults");

        McsClient before = core.client();
        NetSchematicConfig next = core.config().copy();
        next.apiKey = "  key-1 ";
        // Applying a config builds a new client and writes the trimmed key to the file, and a
        // second core on the same directory then reads that key back.
        core.applyConfigChecked(next);
        assertNotSame(before, core.client());
        assertTrue(core.client().hasApiKey());
        assertEquals("key-1", new NetSchematicCore(new Platforms.Standalone(game)).config().apiKey);

        // Unparseable JSON does not stop the core from starting; it runs on the defaults instead.
        Files.write(file, "{broken".getBytes(StandardCharsets.UTF_8));
        assertEquals(McsClient.DEFAULT_BASE_URL, new NetSchematicCore(new Platforms.Standalone(game)).config().baseUrl);
    }
}
