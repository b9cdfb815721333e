// Stand-in for the Google Mobile Ads SDK's InterstitialAd: it shows no ad; a shown interstitial
// reports itself closed on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private boolean mLoaded = false;
    private AdListener mListener;

    public InterstitialAd(Context context) {
    }

    /** There is nothing to fetch, so the ad is ready at once. */
    public void loadAd() {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void show() {
        mLoaded = false;
        final AdListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdClosed();
            }
        });
    }
}
