/*
 * Checks the HTTP helpers on their own, without a network: URL query building, URL resolution and
 * host comparison, case-insensitive request headers, and the parsing of response headers,
 * redirects, bodies and Retry-After.
 */
package com.velralia.netschematic.core.http;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HttpRulesTest {

    @Test
    void queryBuildingSkipsNullsEncodesAndJoins() {
        assertEquals("https://h/x", Urls.appendQuery("https://h/x", Urls.params("a", null)));
        // A null value drops its pair, a space encodes as %20 rather than +, and & becomes %26, so
        // "a b&c" becomes a%20b%26c; numbers are written as text.
        assertEquals("?q=a%20b%26c&limit=5", Urls.appendQuery("", Urls.params("q", "a b&c", "skip", null, "limit", 5)));
        // A URL that already has a query gets & instead of ?, and a non-ASCII value is written as
        // its percent-encoded UTF-8 bytes.
        assertEquals("https://h/x?y=1&k=%E8%93%9D", Urls.appendQuery("https://h/x?y=1", Urls.params("k", "蓝")));
    }

    @Test
    void resolveAndHostChecks() {
        assertEquals("https://h/api/v1/x", Urls.resolve("https://h/", "/api/v1/x"));
        assertEquals("https://other/y", Urls.resolve("https://h", "https://other/y"));
        // Host comparison ignores case and the default 443 port, but a different scheme or port
        // counts as another host, and an unparseable URL never matches.
        assertTrue(Urls.isSameHost("https://H.example/a", "https://h.example:443/b"));
        assertFalse(Urls.isSameHost("http://h.example/a", "https://h.example/a"));
        assertFalse(Urls.isSameHost("http://127.0.0.1:8080/a", "http://127.0.0.1:8081/a"));
        assertFalse(Urls.isSameHost("not a url", "https://h/"));
        assertEquals("/api/v1/account/x%20y", Urls.path("https://h/api/v1/account/x%20y?z=1"));
        // path keeps percent escapes and drops the query, and it gives the empty string for an
        // unparseable URL.
        assertEquals("", Urls.path("::bad"));
        assertTrue(Urls.isHttps("HTTPS://h/"));
        assertFalse(Urls.isHttps("http://h/"));
    }

    @Test
    void requestHeadersReplaceCaseInsensitively() {
        HttpRequest r = HttpRequest.get("https://h/a").build().withHeader("authorization", "x").withHeader("Authorization", "y");
        // Setting a header whose name differs only in case replaces the old entry and keeps the
        // spelling of the last name given.
        assertEquals(Collections.singletonMap("Authorization", "y"), r.headers());
        assertTrue(r.withoutHeader("AUTHORIZATION").headers().isEmpty());
        HttpRequest moved = r.toUrl("https://h/b");
        assertEquals("https://h/b", moved.url());
        assertEquals(r.headers(), moved.headers());
        assertTrue(r.connectTimeoutMs() > 0 && r.readTimeoutMs() > 0);
    }

    @Test
    void responseHeadersRedirectsAndRetryAfter() throws Exception {
        Map<String, List<String>> headers = new HashMap<>();
        // A null key holding the status line must not break header lookup, and the lowercase
        // retry-after key is still found under Retry-After.
        headers.put(null, Collections.singletonList("HTTP/1.1 429"));
        headers.put("retry-after", Collections.singletonList("7"));
        HttpResponse r = new HttpResponse(429, "Too Many", headers,
                new ByteArrayInputStream("问题".getBytes(StandardCharsets.UTF_8)), -1);
        assertEquals("7", r.header("Retry-After"));
        assertNull(r.header("Location"));
        assertEquals(7, r.retryAfterSeconds());
        assertEquals("问题", r.bodyAsString());
        assertFalse(r.isSuccessful());
        for (int status : new int[] {301, 302, 303, 307, 308}) {
            assertTrue(new HttpResponse(status, null, null, null, 0).isRedirect());
        }
        // 304 is in the 3xx range but is not a redirect, and a null body reads as the empty
        // string.
        assertFalse(new HttpResponse(304, null, null, null, 0).isRedirect());
        assertEquals("", new HttpResponse(204, null, null, null, 0).bodyAsString());

        // RFC 1123 dates carry whole seconds, and some time passes before parsing, so a date 120
        // seconds ahead yields at most 120; the test accepts 101 to 120.
        String date = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(120).format(DateTimeFormatter.RFC_1123_DATE_TIME);
        int fromDate = new HttpResponse(503, null, Collections.singletonMap("Retry-After", Arrays.asList(date)), null, 0).retryAfterSeconds();
        assertTrue(fromDate > 100 && fromDate <= 120, String.valueOf(fromDate));
        // An unreadable value or a missing header gives -1.
        assertEquals(-1, new HttpResponse(503, null, Collections.singletonMap("Retry-After", Arrays.asList("soon")), null, 0).retryAfterSeconds());
        assertEquals(-1, new HttpResponse(503, null, null, null, 0).retryAfterSeconds());
    }
}
