package com.velralia.netschematic.core.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 不可变的 HTTP 请求描述；{@code with*} / {@code to*} 返回修改后的副本。
 */
public final class HttpRequest {

    /** 默认超时（毫秒）；0 对 {@code HttpURLConnection} 表示无限等待，因此默认值必须有限。 */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 15_000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 30_000;

    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final byte[] body;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    private HttpRequest(String url, String method, Map<String, String> headers, byte[] body,
                        int connectTimeoutMs, int readTimeoutMs) {
        this.url = url;
        this.method = method;
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public static Builder get(String url) {
        return new Builder(url);
    }

    public String url() { return url; }

    public String method() { return method; }

    public Map<String, String> headers() { return headers; }

    /** GET 请求为 {@code null}。 */
    public byte[] body() { return body; }

    public int connectTimeoutMs() { return connectTimeoutMs; }

    public int readTimeoutMs() { return readTimeoutMs; }

    /** 同一请求指向另一 URL（跟随重定向时使用），其余保持不变。 */
    public HttpRequest toUrl(String newUrl) {
        return new HttpRequest(newUrl, method, new LinkedHashMap<>(headers), body, connectTimeoutMs, readTimeoutMs);
    }

    /** 设置请求头；同名（忽略大小写）的旧值被替换。 */
    public HttpRequest withHeader(String name, String value) {
        Map<String, String> copy = copyWithout(name);
        copy.put(name, value);
        return new HttpRequest(url, method, copy, body, connectTimeoutMs, readTimeoutMs);
    }

    /** 去掉同名（忽略大小写）的请求头。 */
    public HttpRequest withoutHeader(String name) {
        return new HttpRequest(url, method, copyWithout(name), body, connectTimeoutMs, readTimeoutMs);
    }

    private Map<String, String> copyWithout(String name) {
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (!e.getKey().equalsIgnoreCase(name)) {
                copy.put(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    public static final class Builder {
        private final String url;
        private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;

        private Builder(String url) {
            this.url = url;
        }

        public Builder connectTimeoutMs(int ms) {
            this.connectTimeoutMs = ms;
            return this;
        }

        public Builder readTimeoutMs(int ms) {
            this.readTimeoutMs = ms;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(url, "GET", new LinkedHashMap<String, String>(), null,
                    connectTimeoutMs, readTimeoutMs);
        }
    }
}
