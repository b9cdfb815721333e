// Stand-in for the Google Mobile Ads SDK's RewardedVideoAdListener: the events of a rewarded video.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    /** The video was watched to the end: the user earned the reward. */
    void onRewarded();

    void onRewardedVideoAdClosed();
}
