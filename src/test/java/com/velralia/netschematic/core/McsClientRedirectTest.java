/*
 * Drives McsClient through a scripted HttpTransport that hands back queued replies in order and
 * records every request, so each test can check which URLs and headers the client sent. Retries
 * are set to zero, so one scripted reply answers exactly one request.
 */
package com.velralia.netschematic.core;

import com.velralia.netschematic.core.http.HttpRequest;
import com.velralia.netschematic.core.http.HttpResponse;
import com.velralia.netschematic.core.http.HttpTransport;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Redirects, auth scoping and Retry-After in McsClient, over a scripted transport. */
class McsClientRedirectTest {

    /**
     * execute consumes replies from the front, and seen keeps requests in send order, so
     * seen.get(n) is the n-th request, followed redirects included.
     */
    private static final class Scripted implements HttpTransport {
        final Deque<HttpResponse> replies = new ArrayDeque<>();
        final List<HttpRequest> seen = new ArrayList<>();

        Scripted reply(int status, String header, String value, String body) {
            // A null header gives a null header map and a null body gives a null stream, while the
            // length -1 marks the size unknown; one method thus builds both bare and body-carrying
            // replies.
            replies.add(new HttpResponse(status, "", header == null ? null
                    : Collections.singletonMap(header, Collections.singletonList(value)),
                    body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), -1));
            return this;
        }

        @Override
        public HttpResponse execute(HttpRequest request) {
            seen.add(request);
            return replies.removeFirst();
        }
    }

    private static McsClient client(Scripted t, String key) {
        NetSchematicConfig c = new NetSchematicConfig();
        c.baseUrl = "https://mcs.test";
        c.apiKey = key;
        c.maxRetries = 0;
        return new McsClient(t, c);
    }

    @Test
    void keyGoesOnlyToAccountPathsOfTheConfiguredHost() throws Exception {
        // The three replies match three requests: the categories call, the favourites call, and
        // then the followed 302 to another host.
        Scripted t = new Scripted()
                .reply(200, null, null, "{\"items\":[]}")
                .reply(302, "Location", "https://other.test/api/v1/account/favourites", null)
                .reply(200, null, null, "{\"items\":[]}");
        McsClient c = client(t, "k1");
        c.listCategories();
        // A public catalogue call carries no Authorization header, even with a key configured.
        assertNull(t.seen.get(0).headers().get("Authorization"));
        c.listFavourites(null, 1);
        assertEquals("Bearer k1", t.seen.get(1).headers().get("Authorization"));
        assertEquals("https://other.test/api/v1/account/favourites", t.seen.get(2).url());
        // After the redirect to other.test, the request keeps the new URL but loses the bearer
        // token.
        assertNull(t.seen.get(2).headers().get("Authorization"), "no key across hosts");
    }

    @Test
    void redirectFailures() {
        Scripted plain = new Scripted().reply(301, "Location", "http://mcs.test/x", null);
        // A redirect from HTTPS down to plain http is refused with a message naming HTTPS.
        assertTrue(assertThrows(McsException.class, () -> client(plain, "").listCategories()).getMessage().contains("HTTPS"));
        Scripted loop = new Scripted()
                .reply(302, "Location", "/a", null).reply(302, "Location", "/b", null)
                .reply(302, "Location", "/a", null);
        // The third reply points back to /a, a location the client has already visited.
        assertThrows(McsException.class, () -> client(loop, "").listCategories());
        Scripted noLocation = new Scripted().reply(307, null, null, null);
        assertThrows(McsException.class, () -> client(noLocation, "").listCategories());
    }

    @Test
    void rateLimitAndProblemBodies() {
        Scripted limited = new Scripted().reply(429, "Retry-After", "2", null);
        McsApiException e = assertThrows(McsApiException.class, () -> client(limited, "").listCategories());
        assertTrue(e.isRateLimited());
        assertEquals(2, e.retryAfterSeconds());
        Scripted missing = new Scripted().reply(404, null, null,
                "{\"status\":404,\"code\":\"BLUEPRINT_NOT_FOUND\",\"title\":\"Not found\"}");
        McsApiException nf = assertThrows(McsApiException.class, () -> client(missing, "").getBlueprint("x"));
        assertEquals(404, nf.status());
        assertEquals("BLUEPRINT_NOT_FOUND", nf.code());
        Scripted none = new Scripted();
        // "bad key" contains a space, which ApiKeys.isSafe rejects. seen staying empty shows that
        // the key check runs before any transport call.
        assertThrows(McsApiException.class, () -> client(none, "bad key").verifyApiKey());
        assertTrue(none.seen.isEmpty(), "a malformed key never reaches the network");
    }
}
