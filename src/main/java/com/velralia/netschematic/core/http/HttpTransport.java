package com.velralia.netschematic.core.http;

import java.io.Closeable;
import java.io.IOException;

/**
 * 可插拔的 HTTP 传输层。
 */
public interface HttpTransport extends Closeable {

    /**
     * 执行 HTTP 请求并返回一个响应。
     */
    HttpResponse execute(HttpRequest request) throws IOException;

    /**
     * Does nothing by default; implementations that hold connections or pools override it.
     */
    @Override
    default void close() throws IOException {
        // 默认无资源需要关闭
    }
}
