// Stand-in for the ads SDK, which can't be had here: a plain view that loads no ad and uses no
// network, but reports the events an ad would, on the calling (main) thread, to the listeners set
// when each event happens.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner view. */
public class AdView extends FrameLayout {

    /** What the one paid event after the first impression reports. */
    public static final int PAID_PRECISION_TYPE = 1;
    public static final long PAID_VALUE_MICROS = 1500;
    public static final String PAID_CURRENCY_CODE = "USD";

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener() {
    };
    private OnPaidEventListener onPaidEventListener;
    private boolean loaded;
    private boolean impressionReported;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        if (adUnitId == null || adUnitId.isEmpty()) {
            adListener.onAdFailedToLoad(new LoadAdError("No ad unit id is set."));
        } else {
            loaded = true;
            adListener.onAdLoaded();
        }
    }

    /** The first resume after a load counts as the ad being seen. */
    public void resume() {
        if (destroyed || !loaded || impressionReported) {
            return;
        }
        impressionReported = true;
        adListener.onAdImpression();
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(
                    new AdValue(PAID_PRECISION_TYPE, PAID_VALUE_MICROS, PAID_CURRENCY_CODE));
        }
    }

    public void pause() {
    }

    /** A click opens the ad's page, which is closed again at once. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!destroyed) {
            adListener.onAdClicked();
            adListener.onAdClosed();
        }
        return handled;
    }

    public void destroy() {
        destroyed = true;
    }
}
