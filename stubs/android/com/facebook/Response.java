package com.facebook;

/**
 * Stand-in for the Facebook SDK's request response (see Request): its error is null when the
 * request was done; the stand-in gives the exception that stopped it (the SDK a FacebookRequestError).
 */
public class Response {
    private final Exception error;

    Response(Exception error) {
        this.error = error;
    }

    public Exception getError() {
        return error;
    }
}
