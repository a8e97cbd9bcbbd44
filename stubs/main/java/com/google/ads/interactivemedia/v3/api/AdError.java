// Stand-in for the Google IMA SDK's AdError: why loading or playing an ad failed.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    AdError(String message, Throwable cause) {
        super(message, cause);
    }
}
