package com.ixneren.readerapi.network.request;

/** Result of a server request, called on the main thread: the parsed data, or null and the error. */
public interface ResponseCallback<T> {
    void onResponse(T data, RequestDataException e);
}
