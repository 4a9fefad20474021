package com.velralia.netschematic.core.cache;

/**
 * HTTP JSON 响应缓存。
 */
public interface ResponseCache {

    /**
     * @return 没命中或过期返回 null，命中返回缓存的 body（原样 JSON）。
     */
    String get(String key);

    /**
     * 缓存一条 body。
     */
    void put(String key, String body);

    /**
     * 丢光所有缓存。
     */
    void clear();

    /**
     * 拼一个缓存键。按 {@code authorised} 加上不同的后缀，让已登录和匿名请求同一个 URL 的
     * 响应分开缓存。
     */
    static String key(String url, boolean authorised) {
        // Keys for the same URL differ by suffix, so an authorised response is never served to an
        // anonymous request. The newline separates the suffix from the URL.
        return url + (authorised ? "\n#auth" : "\n#anon");
    }
}
