// Stand-in for the ads SDK, which can't be had here: only what this project calls.
package com.google.android.gms.ads;

/** A request for an ad; this stand-in's carries nothing. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
