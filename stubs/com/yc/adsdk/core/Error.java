// Stand-in for the ad SDK's error.
package com.yc.adsdk.core;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
