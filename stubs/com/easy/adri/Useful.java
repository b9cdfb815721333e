// Stand-in for the "easy adri" helper library's Useful: sounds, sizes, assets and small animations.
package com.easy.adri;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Useful {

    private static final String TAG = "Useful";
    private static final int POP_DURATION = 300;

    /** Plays a raw sound on the notification stream. Never throws. */
    public static void playSound(Context context, int rawId) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            MediaPlayer player = MediaPlayer.create(context, rawId, attributes,
                    audioManager.generateAudioSessionId());
            if (player == null)
                return;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "Cannot play sound: " + e);
        }
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The drawable of an asset image, or null when the asset is missing. */
    public static Drawable drawableFromAsset(String path, Context context) {
        try (InputStream stream = context.getAssets().open(path)) {
            return Drawable.createFromStream(stream, null);
        } catch (IOException e) {
            return null;
        }
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /** The centre of the view on screen, as {x, y}. */
    public static int[] getLocationCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        location[0] += view.getWidth() / 2;
        location[1] += view.getHeight() / 2;
        return location;
    }

    public static void animateChillRotate(View view) {
        animateChillRotate(view, 1);
    }

    /** Rocks the view gently around its centre, forever; direction picks the first way. */
    public static void animateChillRotate(View view, int direction) {
        RotateAnimation rotate = new RotateAnimation(-4f * direction, 4f * direction,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setDuration(1500);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(rotate);
    }

    public static void animatePopsUp(View view, int direction) {
        animatePopsUp(view, direction, null);
    }

    /**
     * direction 1 pops the view in (scale 0 to 1); -1 pops it out (1 to 0), then restores its
     * normal scale before onEnd runs.
     */
    public static void animatePopsUp(final View view, int direction, final Runnable onEnd) {
        view.animate().cancel();
        if (direction >= 0) {
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.animate().scaleX(1f).scaleY(1f)
                    .setDuration(POP_DURATION)
                    .setInterpolator(new OvershootInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (onEnd != null)
                                onEnd.run();
                        }
                    });
        } else {
            view.animate().scaleX(0f).scaleY(0f)
                    .setDuration(POP_DURATION)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                            if (onEnd != null)
                                onEnd.run();
                        }
                    });
        }
    }

    /** The whole text of a stream, read as UTF-8. */
    protected static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = stream.read(buffer)) > 0)
            out.write(buffer, 0, count);
        return out.toString("UTF-8");
    }

    /** A promise resolved on the main thread after ms milliseconds. */
    public static Promise delay(int ms) {
        final Promise promise = new Promise();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                promise.resolve(null);
            }
        }, ms);
        return promise;
    }
}
