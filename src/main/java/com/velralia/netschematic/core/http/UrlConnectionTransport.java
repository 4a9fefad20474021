/*
 * Sends one HttpRequest over a fresh HttpURLConnection and wraps the status, headers and body
 * stream in an HttpResponse. The default headers are set first, so the request's own headers,
 * applied afterwards, can replace them. A body is streamed with a fixed length, and a gzip-encoded
 * reply is unwrapped before it is returned. On an IOException the connection is disconnected and
 * the exception rethrown; on success it stays open and the caller reads the returned stream.
 */
package com.velralia.netschematic.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 基于 {@link HttpURLConnection} 的传输实现。
 */
public final class UrlConnectionTransport implements HttpTransport {

    /**
     * When null, this class sets no User-Agent header.
     */
    private final String userAgent;
    /**
     * When false, the server is asked for identity encoding instead of gzip.
     */
    private final boolean acceptGzip;

    public UrlConnectionTransport(String userAgent) {
        this(userAgent, true);
    }

    public UrlConnectionTransport(String userAgent, boolean acceptGzip) {
        this.userAgent = userAgent;
        this.acceptGzip = acceptGzip;
    }

    /**
     * Builds a User-Agent from a product token carrying the mod version, followed by a
     * parenthesised comment that ends in loader/game version.
     */
    public static UrlConnectionTransport withDefaults(String modVersion, String loaderName, String mcVersion) {
        String product = "NetSchematic/" + modVersion;
        String details = "(+https://www.blueprint-hub.example/; " + loaderName + "/" + mcVersion + ")";
        return new UrlConnectionTransport(product + " " + details);
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        URL url = toUrl(request.url());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx status reaches the caller unchanged.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(request.connectTimeoutMs());
            conn.setReadTimeout(request.readTimeoutMs());
            conn.setRequestMethod(request.method());
            conn.setUseCaches(false);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (acceptGzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            } else {
                conn.setRequestProperty("Accept-Encoding", "identity");
            }
            if (conn.getRequestProperty("Accept") == null) {
                conn.setRequestProperty("Accept", "application/json, */*");
            }

            // These run after the defaults, so a request header with the same name replaces the
            // default value.
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            byte[] body = request.body();
            if (body != null) {
                conn.setDoOutput(true);
                // Checked after the request headers, so a Content-Type supplied by the caller is
                // kept.
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                // Fixed-length mode sends a Content-Length equal to body.length, and the whole
                // array must be written before the response is read.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                    out.flush();
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();
            // For status 400 and above the error stream is used; it can be null, and then the
            // response carries a null body.
            InputStream bodyStream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // 关键：服务端可能返回 gzip 编码的 body，必须显式解压，否则 JSON 解析会失败。
            if (bodyStream != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                // The GZIPInputStream constructor reads the gzip header, so a bad header throws
                // IOException here and reaches the disconnect below.
                bodyStream = new GZIPInputStream(bodyStream);
            }
            // The length comes from the header, so for gzip it is the encoded size, and it is -1
            // when the header is absent.
            return new HttpResponse(
                    status,
                    conn.getResponseMessage(),
                    conn.getHeaderFields(),
                    bodyStream,
                    conn.getContentLengthLong()
            );
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
    }

    /**
     * Parses through URI first, so syntax errors surface as a MalformedURLException with the
     * URISyntaxException as its cause.
     */
    private static URL toUrl(String url) throws MalformedURLException {
        try {
            return new URI(url).toURL();
        } catch (URISyntaxException badUrl) {
            MalformedURLException error = new MalformedURLException("非法 URL: " + url);
            error.initCause(badUrl);
            throw error;
        }
    }
}
