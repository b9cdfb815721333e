// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: it shows no video; a shown video
// reports itself watched, rewarded and closed on the main looper.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd {

    private boolean mLoaded = false;
    private RewardedVideoAdListener mListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    /** There is nothing to fetch, so the video is ready at once. */
    public void loadAd() {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        final RewardedVideoAdListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                listener.onRewarded();
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
