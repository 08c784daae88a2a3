// Stand-in for the ads SDK, which can't be had here: only what this project calls.
package com.google.android.gms.ads;

/** Ad events; every method does nothing until overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
