package com.telbenex.game.useful.EasyAdri;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telbenex.game.R;

/**
 * Pushing the game's screens and popups. Each one is added over the current one in the
 * activity's container and recorded on the back stack, so back closes it.
 */
public class FragmentUseful {

    public static void pushFragmentOnTop(FragmentManager manager, Fragment f) {
        manager.beginTransaction()
                .add(R.id.activity_main, f)
                .addToBackStack(null)
                .commit();
    }

    /** Pushes popup f over the current screen. */
    public static void pushFragmentOnTop(Fragment current, Fragment f) {
        pushFragmentOnTop(current.getFragmentManager(), f);
    }

    /** Pushes the next screen f. */
    public static void pushFragment(Fragment current, Fragment f) {
        pushFragmentOnTop(current.getFragmentManager(), f);
    }

    /** The display size in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
