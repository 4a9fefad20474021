package com.velralia.netschematic.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * 模组设置（{@code config/netschematic.json}）。字段公开可变，由 Gson 读写；
 * 使用前经 {@link #normalized()} 得到合法值。
 */
public final class NetSchematicConfig {

    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final long DEFAULT_MAX_DOWNLOAD_BYTES = 64L * 1024 * 1024;
    private static final double DEFAULT_REQUESTS_PER_SECOND = 4.0;
    private static final int DEFAULT_REQUEST_BURST = 8;
    private static final int DEFAULT_MAX_RETRIES = 3;

    public String apiKey = "";
    public String baseUrl = McsClient.DEFAULT_BASE_URL;
    /** 上传页地址；留空时为 {@code baseUrl + "/upload"}。 */
    public String uploadUrl = "";
    public int pageSize = DEFAULT_PAGE_SIZE;
    public boolean litematicaOnly;
    public long maxDownloadBytes = DEFAULT_MAX_DOWNLOAD_BYTES;
    public double requestsPerSecond = DEFAULT_REQUESTS_PER_SECOND;
    public int requestBurst = DEFAULT_REQUEST_BURST;
    public int maxRetries = DEFAULT_MAX_RETRIES;

    public boolean hasApiKey() {
        return apiKey != null && !apiKey.isEmpty();
    }

    public NetSchematicConfig copy() {
        NetSchematicConfig c = new NetSchematicConfig();
        c.apiKey = apiKey;
        c.baseUrl = baseUrl;
        c.uploadUrl = uploadUrl;
        c.pageSize = pageSize;
        c.litematicaOnly = litematicaOnly;
        c.maxDownloadBytes = maxDownloadBytes;
        c.requestsPerSecond = requestsPerSecond;
        c.requestBurst = requestBurst;
        c.maxRetries = maxRetries;
        return c;
    }

    /** 返回规范化后的副本：非法或缺失的值回到默认值。 */
    public NetSchematicConfig normalized() {
        NetSchematicConfig c = copy();
        c.apiKey = ApiKeys.normalize(apiKey);
        c.baseUrl = normalizeBaseUrl(baseUrl);
        c.uploadUrl = uploadUrl == null || uploadUrl.trim().isEmpty() ? c.baseUrl + "/upload" : uploadUrl.trim();
        if (!(requestsPerSecond > 0) || Double.isInfinite(requestsPerSecond)) {
            c.requestsPerSecond = DEFAULT_REQUESTS_PER_SECOND;
        }
        if (requestBurst < 1) {
            c.requestBurst = DEFAULT_REQUEST_BURST;
        }
        if (maxRetries < 0) {
            c.maxRetries = DEFAULT_MAX_RETRIES;
        }
        if (pageSize < 1) {
            c.pageSize = DEFAULT_PAGE_SIZE;
        }
        if (maxDownloadBytes <= 0) {
            c.maxDownloadBytes = DEFAULT_MAX_DOWNLOAD_BYTES;
        }
        return c;
    }

    private static String normalizeBaseUrl(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        try {
            URI uri = new URI(u);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                return u;
            }
        } catch (URISyntaxException ignored) {
            // 回到默认地址
        }
        return McsClient.DEFAULT_BASE_URL;
    }
}
