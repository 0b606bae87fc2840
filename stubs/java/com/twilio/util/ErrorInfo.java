// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.util;

/**
 * An error reported to a callback: a numeric code and a readable message.
 */
public class ErrorInfo {

    /** Code of errors found on the client side, before anything reaches the service. */
    private static final int CLIENT_ERROR = 0;

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static int getCLIENT_ERROR() {
        return CLIENT_ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo{code=" + code + ", message=" + message + "}";
    }
}
