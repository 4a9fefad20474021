/*
 * Runs McsClient against the MCS replacement serving the stubs/data sample set, with one server
 * and one anonymous client shared by all tests through static fields set up once. Detail, version,
 * catalogue and search calls are checked against the sample data, and error replies are checked
 * for their problem codes. The server's request log is counted to see which calls the response
 * cache answers. Because this state is shared, request counts are read as differences or rest on
 * caching, not on test order.
 */
package com.velralia.netschematic.core;

import com.velralia.netschematic.McsFixture;
import com.velralia.netschematic.core.http.HttpResponse;
import com.velralia.netschematic.core.model.BlueprintCategory;
import com.velralia.netschematic.core.model.BlueprintDetail;
import com.velralia.netschematic.core.model.BlueprintModFacet;
import com.velralia.netschematic.core.model.BlueprintQuery;
import com.velralia.netschematic.core.model.BlueprintSummary;
import com.velralia.netschematic.core.model.BlueprintVersion;
import com.velralia.netschematic.core.model.CreatorSummary;
import com.velralia.netschematic.core.model.HomeDiscovery;
import com.velralia.netschematic.core.model.Page;
import com.velralia.netschematic.core.model.SearchItem;
import com.velralia.netschematic.core.platform.Platforms;
import mcsreplacement.McsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** McsClient's detail, version and catalogue calls, errors and response cache, against the MCS replacement. */
class McsServiceTest {
    static McsServer server;
    static McsClient client;
    @TempDir static Path game;

    @BeforeAll
    static void start() throws Exception {
        server = McsFixture.start();
        // An empty API key makes every call anonymous, which the auth-required check below depends
        // on.
        client = McsFixture.core(server, new Platforms.Standalone(game), "", "").client();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static long hits(String path) {
        // Counts logged requests whose text starts with the path, so query strings do not split
        // the count. The log covers every test run so far.
        return server.requests().stream().filter(r -> r.startsWith(path)).count();
    }

    @Test
    void detailAndVersions() throws Exception {
        BlueprintDetail d = client.getBlueprint("bp-0026");
        assertEquals("蜂蜜农场", d.title);
        assertEquals("林间小筑", d.displayAuthor());
        // bp-0026 has three versions; v3 is still processing, so the current version stays at 2.
        assertEquals(2, d.currentVersion.number, "the processing v3 is not current yet");
        assertTrue(d.isLitematica());
        assertFalse(d.trustedAnalysis.materials().isEmpty());
        assertEquals((long) d.trustedAnalysis.materialKindCount, d.trustedAnalysis.materials().size());

        List<BlueprintVersion.Summary> versions = client.listVersions("bp-0026");
        // Versions come newest first: index 0 is v3 at 42 percent, and index 1 is the ready v2.
        assertEquals(3, versions.size());
        assertEquals(3, versions.get(0).number);
        assertFalse(versions.get(0).isReady());
        assertEquals(42, versions.get(0).processing.percent());
        assertTrue(versions.get(1).isReady());

        BlueprintVersion.Detail v2 = client.getVersion("bp-0026", 2);
        Path file = McsFixture.DATA.resolve("files/bp-0026-v2.litematic");
        assertEquals(Files.size(file), v2.originalSourceByteSize);
        assertTrue(v2.isReady());
        assertEquals(1, v2.previewImages().size());
        try (HttpResponse preview = client.openVersionPreview("bp-0026", 2)) {
            byte[] png = preview.body().readAllBytes();
            // The reported content length must match the bytes actually read, and byte 1 of a PNG
            // signature is 'P'.
            assertEquals(png.length, preview.contentLength());
            assertEquals('P', png[1]);
        }
        try (HttpResponse source = client.openVersionPreviewSource("bp-0026", 2)) {
            // The preview source is the original upload, byte for byte the same as the file in
            // stubs/data/files.
            assertArrayEquals(Files.readAllBytes(file), source.body().readAllBytes());
        }
    }

    @Test
    void catalogueCalls() throws Exception {
        List<BlueprintCategory> categories = client.listCategories();
        assertEquals(8, categories.size());
        assertTrue(categories.get(0).isTopLevel());
        assertTrue(categories.stream().anyMatch(c -> "houses".equals(c.slug) && !c.isTopLevel()));

        List<BlueprintModFacet> facets = client.listModFacets(new BlueprintQuery().format("create"));
        assertEquals("create", facets.get(0).namespace);
        assertEquals(3, facets.get(0).count);

        HomeDiscovery home = client.home();
        assertFalse(home.featured().isEmpty());
        assertTrue(home.featured().stream().allMatch(s -> s.featured));
        assertEquals("bp-0027", home.latest().get(0).id);
        assertFalse(home.creators().isEmpty());

        List<BlueprintSummary> random = client.randomDiscovery();
        // Six summaries with six distinct ids means the random pick repeats nothing.
        assertEquals(6, new HashSet<>(random.stream().map(s -> s.id).toList()).size());

        Page<SearchItem> first = client.search("i", null);
        assertEquals(20, first.items().size());
        assertTrue(first.hasNext());
        // The cursor from page one fetches the rest: with a total of N, page two holds N - 20
        // items and has no next page.
        Page<SearchItem> second = client.search("i", first.nextCursor);
        assertEquals(first.totalCountOrUnknown() - 20, second.items().size());
        assertFalse(second.hasNext());
        assertEquals("Cliffside Tower", client.search("tower", null).items().get(0).toSummary().title);

        List<CreatorSummary> creators = client.listCreators();
        // Creator blueprint counts add up to 27, and no creator shows more than three showcase
        // blueprints.
        assertEquals(27, creators.stream().mapToLong(c -> c.blueprintCount).sum());
        assertTrue(creators.stream().allMatch(c -> c.showcaseBlueprints().size() <= 3));
    }

    @Test
    void problemsReachTheCallerWithTheirCodes() {
        McsApiException missing = assertThrows(McsApiException.class, () -> client.getBlueprint("bp-9999"));
        assertEquals(McsApiException.CODE_NOT_FOUND, missing.code());
        assertTrue(missing.isNotFound());
        // bp-0028 is private, so an anonymous read of it fails as well.
        assertThrows(McsApiException.class, () -> client.getBlueprint("bp-0028"), "private");

        McsApiException bad = assertThrows(McsApiException.class,
                () -> client.listBlueprints(new BlueprintQuery().cursor("not-a-cursor")));
        assertEquals(McsApiException.CODE_INVALID_REQUEST, bad.code());
        // A bad cursor is reported as an invalid request whose first invalid parameter is named
        // cursor.
        assertEquals("cursor", bad.invalidParams().get(0).name);

        McsApiException anonymous = assertThrows(McsApiException.class, () -> client.listFavourites(null, 5));
        assertEquals(McsApiException.CODE_AUTH_REQUIRED, anonymous.code());
        assertTrue(anonymous.isAuthenticationProblem());
    }

    @Test
    void theResponseCacheServesRepeatedPublicCalls() throws Exception {
        client.listCreators();
        long once = hits("/api/v1/creators");
        // The count of one holds whichever test ran first, because catalogueCalls also lists
        // creators and would already have filled the cache.
        assertEquals(1, once);
        client.listCreators();
        assertEquals(once, hits("/api/v1/creators"));
        long random = hits("/api/v1/discovery/random");
        client.randomDiscovery();
        client.randomDiscovery();
        // Random discovery answers are not cached, so two calls add exactly two requests to the
        // count taken before them.
        assertEquals(random + 2, hits("/api/v1/discovery/random"), "no-store answers are not cached");
    }
}
