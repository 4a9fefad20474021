package com.velralia.netschematic;

import com.velralia.netschematic.core.NetSchematicCore;
import com.velralia.netschematic.core.platform.Platform;
import mcsreplacement.McsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Test plumbing: the MCS replacement on a free port and a core whose settings file points at it. */
public final class McsFixture {
    public static final Path DATA = Paths.get("stubs", "data");
    /** API keys of the sample accounts (stubs/data/users.json). */
    public static final String LIN_KEY = "mcs_sample_lin_4f7a2c9e1b";

    private McsFixture() {
    }

    public static McsServer start() throws IOException {
        return McsServer.start(0, DATA);
    }

    /** Writes {@code config/netschematic.json} under the platform's game directory, then starts the core. */
    public static NetSchematicCore core(McsServer server, Platform platform, String apiKey, String extraJson)
            throws IOException {
        Path file = platform.configDirectory().resolve("netschematic.json");
        Files.createDirectories(file.getParent());
        String json = "{\"baseUrl\":\"" + server.baseUrl() + "\",\"apiKey\":\"" + apiKey + "\",\"maxRetries\":0,"
                + "\"requestsPerSecond\":1000,\"requestBurst\":1000" + extraJson + "}";
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return new NetSchematicCore(platform);
    }

    /** Waits until the platform's background thread has run everything queued before this call. */
    public static void drain(NetSchematicCore core) throws Exception {
        core.platform().backgroundExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
    }
}
