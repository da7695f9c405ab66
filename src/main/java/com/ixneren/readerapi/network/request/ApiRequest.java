package com.ixneren.readerapi.network.request;

/** A request to the app's API on the main server (UrlManager.getMainUrl()). */
public abstract class ApiRequest extends BaseRequest {

    public ApiRequest(String baseUrl, int method) {
        super(baseUrl, method);
    }
}
