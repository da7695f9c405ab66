/*
 * Adapts a BaseRequest to Volley: the method and URL are fixed at construction, and getParams
 * supplies the request's form fields as the POST body. Volley calls parseNetworkResponse on its
 * worker thread, then either deliverResponse or deliverError. Both of these end in the single
 * ResponseCallback, so a caller gets exactly one data-or-error call per request.
 */
package com.ixneren.readerapi.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixneren.readerapi.network.request.BaseRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.JsonUtil;
import com.ixneren.readerapi.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request built from a BaseRequest. The body is parsed on Volley's worker into the given
 * class (String keeps the raw body, any other class goes through JsonUtil); the callback runs on
 * the main thread with the data, or with null and a RequestDataException.
 */
public class RequestTask<T> extends Request<T> {
    private static final String TAG = "RequestTask";

    private final Class<T> dataClass;
    private final ResponseCallback<T> callback;
    private final BaseRequest request;

    public RequestTask(Class<T> dataClass, ResponseCallback<T> callback, BaseRequest request) {
        // The error listener is null because deliverError is overridden and never calls it.
        super(request.getMethod(), request.getUrl(), null);
        this.dataClass = dataClass;
        this.callback = callback;
        this.request = request;
        // Turns caching off, so every call goes to the network.
        setShouldCache(false);
        // Gives a 10-second timeout with zero retries, so a failure reaches the callback once.
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return request.getFormParamsMap();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // Uses the charset from the Content-Type header, or UTF-8 when the header names none.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        // A null class is also treated as a raw-string request; the unchecked cast relies on T
        // being String here.
        if (dataClass == null || dataClass == String.class) {
            return Response.success((T) body, null);
        }
        T data = null;
        try {
            data = JsonUtil.fromJson(body, dataClass);
        } catch (Exception e) {
            Logger.error(TAG, getUrl() + " parse: " + e);
        }
        // A thrown parse error and a null result both become a ParseError, which Volley routes to
        // deliverError.
        if (data == null) {
            return Response.error(new ParseError(response));
        }
        return Response.success(data, null);
    }

    @Override
    protected void deliverResponse(T data) {
        if (callback != null) {
            callback.onResponse(data, null);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        int status = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        // ParseError is tested first because it also carries a response. For example, a 404 gives
        // "HTTP 404", and a timeout with no response gives status -1, which reads "no answer".
        String kind = error instanceof ParseError ? "unreadable answer" : status > 0 ? "HTTP " + status : "no answer";
        Logger.error(TAG, getUrl() + ": " + kind);
        if (callback != null) {
            callback.onResponse(null, new RequestDataException(kind + " from " + getUrl(), error));
        }
    }
}
