package com.telbenex.game.useful.EasyAdri;

/**
 * The helper library's callbacks, plus the game's timer.
 */
public class JavaHelpers extends com.easy.adri.JavaHelpers {

    /** Runs cb on the main thread after ms milliseconds. */
    public static void after(int ms, final Callback cb) {
        Useful.delay(ms).then(value -> cb.call());
    }
}
