/*
 * Maps a Throwable to an error code and message and recognises network failures. Only
 * ManagedRuntimeException is read; its errorResponse supplies code and message, and when that is
 * absent both methods fall back to code 1, keeping code and message consistent.
 */
package com.qihoo.flexcloud.module;

import com.qihoo.flexcloud.core.common.ErrorMessages;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public final class ErrorUtils {
    public static int getErrorCode(Throwable e) {
        // Null or any other Throwable type yields -1.
        int errorcode = -1;
        if (e != null && e instanceof ManagedRuntimeException) {
            ManagedRuntimeException mrn = (ManagedRuntimeException) e;
            if (mrn.errorResponse != null) {
                errorcode = mrn.errorResponse.errorCode;
            } else {
                errorcode = 1;
            }
        }

        return errorcode;
    }

    public static String getErrorMessage(Throwable e) {
        // Null or non-managed input yields an empty string, not a message for -1.
        String errorMessage = "";
        if (e != null && e instanceof ManagedRuntimeException) {
            ManagedRuntimeException mrn = (ManagedRuntimeException) e;
            if (mrn.errorResponse != null) {
                errorMessage = mrn.errorResponse.errorMessage;
            } else {
                errorMessage = describeCode(1);
            }
        }

        return errorMessage;
    }

    public static String describeCode(int code) {
        return ErrorMessages.getMessage(code);
    }

    /**
     * Recurses down the cause chain until it ends, so an exception wrapping an
     * UnknownHostException still counts as a network error.
     */
    public static boolean isNetworkError(Throwable t) {
        if (t != null) {
            if (t instanceof SocketTimeoutException || t instanceof UnknownHostException
                    || t instanceof ConnectTimeoutException || t instanceof HttpHostConnectException
                    || t instanceof SocketException)
                return true;
            if (isNetworkError(t.getCause()))
                return true;
        }

        return false;
    }
}
