// Stand-in for the ads SDK, which can't be had here: only what this project calls.
package com.google.android.gms.ads;

/** Told what an ad earned. */
public interface OnPaidEventListener {

    void onPaidEvent(AdValue value);
}
