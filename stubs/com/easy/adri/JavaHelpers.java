// Stand-in for the "easy adri" helper library's JavaHelpers: the callback interfaces the game uses.
package com.easy.adri;

/**
 * Callback interfaces shared by the helper library and the game.
 */
public class JavaHelpers {

    /** A callback without argument. */
    public interface Callback {
        void call();
    }

    /** A callback receiving one value. */
    public interface CallBackWithArg<T> {
        void call(T arg);
    }
}
