// Stand-in for the ads SDK, which can't be had here: only what this project calls.
package com.google.android.gms.ads;

/** What one ad earned: precision, amount in millionths of the currency, and the currency. */
public final class AdValue {

    private final int precisionType;
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(int precisionType, long valueMicros, String currencyCode) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
