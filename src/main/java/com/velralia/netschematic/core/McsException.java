package com.velralia.netschematic.core;

import java.io.IOException;

/**
 * 所有 MCS API 错误的基类（受检异常）。
 *
 * <ul>
 *   <li>{@link McsApiException}：服务端返回了<b>业务错误</b>（4xx/5xx 中的 problem+json），
 *       诸如限流、未登录、蓝图不存在、数据库维护等，携带稳定的业务错误码。</li>
 *   <li>{@link McsException}（本类的其余直接实例）：<b>其它技术性失败</b>，
 *       典型为网络不可达、超时、重定向异常、响应体无法解析等传输/客户端问题。</li>
 * </ul>
 */
public class McsException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * This extends IOException, so catch (IOException) blocks also catch it. That is why the
     * client re-checks with instanceof before wrapping.
     */
    public McsException(String message) {
        super(message);
    }

    public McsException(String message, Throwable cause) {
        super(message, cause);
    }
}
