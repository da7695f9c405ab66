package com.ixneren.readerapi.network.request;

/** A request that failed: no answer, an HTTP error status, or a body that could not be parsed. */
public class RequestDataException extends Exception {

    public RequestDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
