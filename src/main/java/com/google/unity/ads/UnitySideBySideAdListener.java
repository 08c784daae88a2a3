package com.google.unity.ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * The game's side of the ad events. The Unity game that loads this plug-in hands in its
 * implementation; each method is called on a thread of its own, never on the UI thread.
 */
public interface UnitySideBySideAdListener {

    void onAdLoaded();

    void onAdFailedToLoad(LoadAdError error);

    void onAdImpression();

    void onAdClicked();

    void onAdClosed();

    void onPaidEvent(int precisionType, long valueMicros, String currencyCode);
}
