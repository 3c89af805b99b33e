package com.android.volleypro;

import java.util.Map;

/**
 * Outcome of a synchronous request: the HTTP status and body, or a negative status when no
 * response came (-100 timeout, -101 no connection).
 */
public class ResponseResult {

    /**
     * Fields are public and final; data and headers may be null.
     */
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final boolean notModified;

    public ResponseResult(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }

    /**
     * For a status that has no body: data and headers are null, notModified false.
     */
    public ResponseResult(int statusCode) {
        this(statusCode, null, null, false);
    }

    /**
     * Status 0 here, which is neither an HTTP status nor one of the negative codes.
     */
    public ResponseResult(byte[] data) {
        this(0, data, null, false);
    }
}
