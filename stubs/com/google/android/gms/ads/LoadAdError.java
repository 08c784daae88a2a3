// Stand-in for the ads SDK, which can't be had here: only what this project calls.
package com.google.android.gms.ads;

/** Why an ad did not load. */
public final class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
