package com.telbenex.game.useful;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.easy.adri.JavaHelpers;
import com.easy.adri.Promise;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.telbenex.game.MainActivity;

/**
 * The game's interstitials and rewarded videos.
 */
public class Ad {
    /** Set by a caller that gives the reward itself; cleared when the video ends. */
    public static boolean doNotReward = false;
    public static boolean videoPlaying = false;
    public static Promise playVideoPromise;
    /** Runs once when the next interstitial closes, or at once when none is shown. */
    public static JavaHelpers.Callback onInterstitialClose;

    private static InterstitialAd sInterstitial;
    private static RewardedVideoAd sRewardedVideo;

    /**
     * Loads the ads of a new activity and forgets the state left by a former one.
     */
    public static void init(Context context) {
        sInterstitial = new InterstitialAd(context.getApplicationContext());
        sInterstitial.loadAd();
        sRewardedVideo = MobileAds.getRewardedVideoAdInstance(context.getApplicationContext());
        sRewardedVideo.loadAd();
        doNotReward = false;
        videoPlaying = false;
        playVideoPromise = null;
        onInterstitialClose = null;
    }

    /**
     * Shows an interstitial when ads are on, one is allowed and one is loaded, then runs
     * onInterstitialClose once it is closed. Otherwise onInterstitialClose runs at once.
     * The slot is emptied here, so a callback never runs twice.
     */
    public static void showInterstitial(MainActivity a) {
        final JavaHelpers.Callback onClose = onInterstitialClose;
        onInterstitialClose = null;

        if (!a.mConfig.noAd && a.allowsInterstitial && sInterstitial.isLoaded()) {
            a.allowsInterstitial = false;
            sInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    sInterstitial.loadAd();
                    if (onClose != null)
                        onClose.call();
                }
            });
            sInterstitial.show();
        } else if (onClose != null) {
            onClose.call();
        }
    }

    /**
     * Shows a rewarded video. The promise is resolved once the reward is earned (the user is paid
     * first unless doNotReward is set), and rejected when the video is closed without reward or
     * none is ready.
     */
    public static Promise rewardVideo(final MainActivity a) {
        final Promise promise = new Promise();
        playVideoPromise = promise;
        videoPlaying = true;

        sRewardedVideo.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            boolean rewarded = false;

            @Override
            public void onRewarded() {
                rewarded = true;
                if (!doNotReward)
                    a.rewardUser();
                endVideo(promise, null);
            }

            @Override
            public void onRewardedVideoAdClosed() {
                sRewardedVideo.loadAd();
                if (!rewarded)
                    endVideo(promise, new Exception("The video was closed before its reward"));
            }
        });

        if (sRewardedVideo.isLoaded()) {
            sRewardedVideo.show();
        } else {
            // Like the SDK's own events, the failure arrives after the caller's set-up.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    endVideo(promise, new Exception("No video is ready"));
                }
            });
        }
        return promise;
    }

    private static void endVideo(Promise promise, Exception error) {
        doNotReward = false;
        videoPlaying = false;
        if (error == null)
            promise.resolve(true);
        else
            promise.reject(error);
    }
}
