package com.velralia.netschematic.core;

import java.util.Collections;
import java.util.List;

/**
 * The API answered with <em>a business error</em>.
 *
 * <p>The service returns RFC 9457 {@code application/problem+json} errors, where
 * {@link #status()} is the HTTP status (401/403/404/429/503, ...) and {@link #code()} is
 * the stable business error code (e.g. {@code API_RATE_LIMITED}, {@code DATABASE_UNAVAILABLE},
 * {@code BLUEPRINT_NOT_FOUND} ...). Callers should branch on the code, not on the status
 * alone: for example {@code DATABASE_UNAVAILABLE} means "service maintenance", which also
 * returns {@code 503} and is distinguished from a transient transport failure.</p>
 *
 * <p>If the response body is not valid problem JSON (for example a gateway HTML error page),
 * {@link #code()} is empty and {@link #detail()} keeps a short excerpt of the raw body.</p>
 */
public final class McsApiException extends McsException {

    private static final long serialVersionUID = 1L;

    // ---- 稳定业务错误码（与服务端 problem+json 的 code 字段一致） ----
    /** 匿名/免费档触发 API 速率限制。 */
    public static final String CODE_RATE_LIMITED       = "API_RATE_LIMITED";
    /** 已认证的 API Key 触发速率限制。 */
    public static final String CODE_KEY_RATE_LIMITED   = "API_KEY_RATE_LIMITED";
    /** 需要（有效的）API Key。 */
    public static final String CODE_AUTH_REQUIRED      = "AUTH_REQUIRED";
    /** 蓝图不存在或已删除。 */
    public static final String CODE_NOT_FOUND          = "BLUEPRINT_NOT_FOUND";
    /** 数据库维护中（503）。 */
    public static final String CODE_DATABASE_UNAVAILABLE = "DATABASE_UNAVAILABLE";
    /** 请求参数非法。 */
    public static final String CODE_INVALID_REQUEST    = "INVALID_REQUEST";

    private final int status;
    private final String code;
    private final String title;
    private final String detail;
    private final String problemType;
    /** 被限速时服务端建议的重试等待秒数（来自 Retry-After 头），未知为 -1。 */
    private final int retryAfterSeconds;
    private final List<InvalidParam> invalidParams;

    /**
     * Builds the message from the raw arguments before normalisation, so a null code or title is
     * left out of the text. The stored fields turn null into "". detail and problemType may stay
     * null.
     */
    public McsApiException(int status, String code, String title, String detail,
                           String problemType, int retryAfterSeconds, List<InvalidParam> invalidParams) {
        super(buildMessage(status, code, title, detail));
        this.status = status;
        this.code = code == null ? "" : code;
        this.title = title == null ? "" : title;
        this.detail = detail;
        this.problemType = problemType;
        this.retryAfterSeconds = retryAfterSeconds;
        // The stored list is a read-only view of the caller's list, not a copy, so later changes
        // the caller makes to that list still show through.
        this.invalidParams = invalidParams == null
                ? Collections.<InvalidParam>emptyList()
                : Collections.unmodifiableList(invalidParams);
    }

    /**
     * 由非 problem+json 的错误响应构造（例如网关返回的 HTML 错误页），仅保留状态码与正文摘要。
     */
    public static McsApiException ofStatus(int status, String reason, String rawBody, int retryAfterSeconds) {
        // Keeps at most 512 characters of the raw body plus "…". A gateway error page therefore
        // cannot bloat the exception. The code is left empty.
        String detail = rawBody == null ? null : truncate(rawBody, 512);
        return new McsApiException(status, "", reason == null ? ("HTTP " + status) : reason,
                detail, null, retryAfterSeconds, null);
    }

    /** HTTP 状态码。 */
    public int status() { return status; }
    /** 业务错误码（稳定标识，便于分支处理）；无法解析时可能为空串。 */
    public String code() { return code; }
    /** 人类可读的简短标题。 */
    public String title() { return title; }
    /** 面向开发者的详细信息，可能为 {@code null}。 */
    public String detail() { return detail; }
    /** Problem 类型 URI，可能为 {@code null}。 */
    public String problemType() { return problemType; }
    /** 被限速时的建议重试等待秒数；未知为 -1。 */
    public int retryAfterSeconds() { return retryAfterSeconds; }
    /** 参数校验失败时的字段级错误（其余情况为空）。 */
    public List<InvalidParam> invalidParams() { return invalidParams; }

    /** 是否属于限流（被 429 拒绝）。 */
    public boolean isRateLimited() {
        // Any 429 counts as rate limited, even when the body carried no problem code.
        return status == 429 || CODE_RATE_LIMITED.equals(code) || CODE_KEY_RATE_LIMITED.equals(code);
    }

    /** 是否属于鉴权问题（缺少/无效/过期的 API Key）。 */
    public boolean isAuthenticationProblem() {
        // A 403 is treated like a missing or invalid key, whatever code the body carried.
        return status == 401 || status == 403 || CODE_AUTH_REQUIRED.equals(code);
    }

    /** 是否是 404 / 蓝图不存在。 */
    public boolean isNotFound() {
        return status == 404 || CODE_NOT_FOUND.equals(code);
    }

    /**
     * 该错误是否值得稍后重试（限流 / 维护中 / 网关临时错误）。
     * 注意：客户端内部已对 429/503/网关错误做了有限次数的指数回退重试，本方法仅供调用方
     * 决定是否向用户提示"请稍后再试"。
     */
    public boolean isRetryable() {
        // 503 covers DATABASE_UNAVAILABLE as well. Callers who must tell maintenance apart should
        // check code() first.
        return isRateLimited() || status == 503 || status == 502 || status == 504;
    }

    private static String buildMessage(int status, String code, String title, String detail) {
        StringBuilder sb = new StringBuilder();
        sb.append("MCS API ").append(status);
        if (code != null && !code.isEmpty()) {
            sb.append(' ').append(code);
        }
        if (title != null && !title.isEmpty()) {
            sb.append(": ").append(title);
        }
        if (detail != null && !detail.isEmpty()) {
            sb.append(" — ").append(truncate(detail, 200));
        }
        return sb.toString();
    }

    /**
     * Returns null unchanged. Example: a 600-character string with max 200 becomes 200 characters
     * plus "…", 201 in total.
     */
    private static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max) + '…';
    }

    /** 校验失败的字段级错误（名称、可读原因）。 */
    public static final class InvalidParam {
        /**
         * Fields are public and mutable, and there is a no-arg constructor, so Gson can fill them
         * from the invalidParams array of a problem body.
         */
        public String name;
        public String reason;

        public InvalidParam() { }

        public InvalidParam(String name, String reason) {
            this.name = name;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return name + ": " + reason;
        }
    }
}
