package com.telbenex.game.useful;

import android.view.View;

/**
 * Small view animations of the level screen.
 */
public class Animate {

    public static void animateValidation(View view) {
        animateValidation(view, 0);
    }

    /**
     * A short bounce: the view grows by 20% and comes back, after delayMs.
     */
    public static void animateValidation(final View view, long delayMs) {
        view.animate().scaleX(1.2f).scaleY(1.2f).setStartDelay(delayMs).setDuration(150)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.animate().scaleX(1f).scaleY(1f).setStartDelay(0).setDuration(150);
                    }
                });
    }
}
