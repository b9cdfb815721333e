// Stand-in for the Google Mobile Ads SDK's AdListener: the events of an interstitial.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The shown ad was closed by the user. */
    public void onAdClosed() {
    }
}
