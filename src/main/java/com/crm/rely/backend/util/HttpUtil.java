/*
 * get builds a jsoup GET with a 30-second timeout and no body size limit, adds the given headers
 * and executes it, returning the raw response.
 */
package com.crm.rely.backend.util;

import java.io.IOException;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Plain HTTP calls with jsoup; any status code and content type is returned to the caller.
 */
public final class HttpUtil {
    private static final int TIMEOUT_MILLIS = 30_000;
    /**
     * For jsoup, a maxBodySize of 0 means the whole body is read with no size limit.
     */
    private static final int MAX_BODY_BYTES = 0;

    private HttpUtil() {
    }

    public static Connection.Response get(String url, Map<String, String> headers) throws IOException {
        Connection connection = Jsoup.connect(url)
                .method(Connection.Method.GET)
                .ignoreContentType(true)
                .ignoreHttpErrors(true)
                .timeout(TIMEOUT_MILLIS)
                .maxBodySize(MAX_BODY_BYTES);
        // A null map sends no extra headers, and entries with a null name or value are skipped.
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (name != null && value != null) {
                    connection.header(name, value);
                }
            });
        }
        // Because of ignoreHttpErrors, 4xx and 5xx replies come back as responses; connection
        // failures and timeouts still throw IOException.
        return connection.execute();
    }
}
