/*
 * Keeps an HTTP answer's status code, message and body as given. isSuccessful is the only logic.
 */
package com.calvezo.app.api.util;

/**
 * A server answer: the HTTP status, its message (the server's reason when it refuses) and the body.
 */
public class HttpResponse {

    private final int mResponseCode;
    private final String mResponseMessage;
    private final String mBody;

    public HttpResponse(int responseCode, String responseMessage, String body) {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
        mBody = body;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public String getBody() {
        return mBody;
    }

    public boolean isSuccessful() {
        // Only the 2xx range counts, so 199, 301 and 404 all return false.
        return mResponseCode >= 200 && mResponseCode < 300;
    }
}
