package com.ixneren.readerapi.network.request;

import android.net.Uri;

import java.util.Map;

/**
 * One server call: base address (from UrlManager), method (0 GET, 1 POST, as Volley's
 * Request.Method), the path below the base, form fields (POST body) and query fields.
 */
public abstract class BaseRequest {
    public static final int GET = 0;
    public static final int POST = 1;

    private final String baseUrl;
    private final int method;

    public BaseRequest(String baseUrl, int method) {
        this.baseUrl = baseUrl;
        this.method = method;
    }

    public abstract String getPath();

    public abstract Map<String, String> getFormParamsMap();

    public abstract Map<String, String> getQueryParamsMap();

    public int getMethod() {
        return method;
    }

    /** Base + path (one slash between them) + the query fields, URL-encoded. */
    public String getUrl() {
        String path = getPath();
        String url = baseUrl == null ? "" : baseUrl;
        if (path != null && !path.isEmpty()) {
            if (url.endsWith("/") && path.startsWith("/")) {
                url = url + path.substring(1);
            } else if (!url.endsWith("/") && !path.startsWith("/") && !url.isEmpty()) {
                url = url + "/" + path;
            } else {
                url = url + path;
            }
        }
        Map<String, String> query = getQueryParamsMap();
        if (query != null && !query.isEmpty()) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> e : query.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            url = builder.build().toString();
        }
        return url;
    }
}
