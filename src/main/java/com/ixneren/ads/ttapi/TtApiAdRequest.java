/*
 * A Volley request that POSTs a JSON body to the TT ad API. parseNetworkResponse decodes the reply
 * with its declared charset (UTF-8 by default) and turns text that is not JSON into a ParseError.
 * The error listener reports any failure to the listener as null with code -1. deliverResponse
 * checks the reply's code and array and passes on only the first ad, or null with the code.
 */
package com.ixneren.ads.ttapi;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixneren.readerapi.network.UrlManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * TT广告API的请求：POSTs the JSON body and hands the first ad of the answer to the listener on
 * the main thread (null with the answer's code, or -1 when no answer came).
 */
public class TtApiAdRequest extends Request<JSONObject> {
    private final String body;
    private final TtApiAdListener listener;

    public TtApiAdRequest(String body, final TtApiAdListener listener) {
        // The URL is fixed when the request is built, from whatever getMainUrl returns at that
        // moment.
        super(Method.POST, UrlManager.getMainUrl() + TTApiConstants.AD_PATH, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    // Any VolleyError ends here with -1: timeout, HTTP error status or a
                    // ParseError from parseNetworkResponse.
                    listener.onAdResult(null, -1);
                }
            }
        });
        this.body = body;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // The body must not be null, and it is sent as UTF-8 to match the declared content type.
        return body.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when the header names
            // none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Cache entries follow the response headers, as Volley's HttpHeaderParser reads them.
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        if (listener == null) {
            return;
        }
        // A reply without "code" gives -1, the same code as when no reply came.
        int code = json.optInt("code", -1);
        JSONArray ads = json.optJSONArray("ads");
        // Only a 20000 answer with a non-empty "ads" array gives an ad. For example,
        // {"code":20000,"ads":[]} delivers null with 20000, and {"code":500} delivers null with
        // 500.
        if (code == TTApiConstants.CODE_OK && ads != null && ads.length() > 0) {
            listener.onAdResult(TtApiAd.fromJson(ads.optJSONObject(0)), code);
        } else {
            listener.onAdResult(null, code);
        }
    }
}
