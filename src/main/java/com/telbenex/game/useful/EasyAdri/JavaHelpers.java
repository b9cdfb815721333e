package com.telbenex.game.useful.EasyAdri;

import android.os.Handler;
import android.os.Looper;

/**
 * The helper library's callbacks, plus the game's timer.
 */
public class JavaHelpers extends com.easy.adri.JavaHelpers {

    /** Runs cb on the main thread after ms milliseconds. */
    public static void after(int ms, final Callback cb) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                cb.call();
            }
        }, ms);
    }
}
