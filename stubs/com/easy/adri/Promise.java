// Stand-in for the "easy adri" helper library's Promise: a small resolve/reject promise.
package com.easy.adri;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A value that arrives later. Callbacks registered before or after settlement run once.
 */
public class Promise {

    /** A step run with the resolved value; its result resolves the next promise. */
    public interface Callback {
        Object run(Object arg);
    }

    private static final int PENDING = 0;
    private static final int RESOLVED = 1;
    private static final int REJECTED = 2;

    private int mState = PENDING;
    private Object mValue;
    private Exception mError;
    private final ArrayList<Runnable> mListeners = new ArrayList<>();

    public Promise() {
    }

    public void resolve(Object value) {
        settle(RESOLVED, value, null);
    }

    public void reject(Exception e) {
        settle(REJECTED, null, e);
    }

    /**
     * Runs cb on the UI thread once resolved. The returned promise is resolved with cb's result,
     * or rejected with the same exception when this one is rejected (or cb throws).
     */
    public Promise thenOnUI(final Activity activity, final Callback cb) {
        return chain(true, activity, cb);
    }

    /**
     * Runs cb with the value once resolved, on the thread that resolves. The returned promise is
     * resolved with null, or rejected like this one.
     */
    public Promise then(final JavaHelpers.CallBackWithArg<Object> cb) {
        return chain(false, null, new Callback() {
            @Override
            public Object run(Object arg) {
                cb.call(arg);
                return null;
            }
        });
    }

    /**
     * The promise of cb's result once this one is resolved, run on the UI thread (that of activity,
     * or the main looper without one) when onUI is set, else on the thread that resolves.
     */
    private Promise chain(final boolean onUI, final Activity activity, final Callback cb) {
        final Promise next = new Promise();
        onSettled(new Runnable() {
            @Override
            public void run() {
                if (mState == REJECTED) {
                    next.reject(mError);
                    return;
                }
                Runnable step = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            next.resolve(cb.run(mValue));
                        } catch (RuntimeException e) {
                            next.reject(e);
                        }
                    }
                };
                if (!onUI)
                    step.run();
                else if (activity != null)
                    activity.runOnUiThread(step);
                else
                    new Handler(Looper.getMainLooper()).post(step);
            }
        });
        return next;
    }

    /** Runs cb with the exception once rejected. */
    public Promise fail(final JavaHelpers.CallBackWithArg<Exception> cb) {
        onSettled(new Runnable() {
            @Override
            public void run() {
                if (mState == REJECTED)
                    cb.call(mError);
            }
        });
        return this;
    }

    private void settle(int state, Object value, Exception error) {
        ArrayList<Runnable> listeners;
        synchronized (this) {
            if (mState != PENDING)
                return;
            mState = state;
            mValue = value;
            mError = error;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Runnable listener : listeners)
            listener.run();
    }

    private void onSettled(Runnable listener) {
        synchronized (this) {
            if (mState == PENDING) {
                mListeners.add(listener);
                return;
            }
        }
        listener.run();
    }
}
