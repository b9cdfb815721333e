package com.telbenex.game.useful.EasyAdri;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telbenex.game.R;

/**
 * Pushing the game's screens and popups in the activity's container, recorded on the back stack.
 * A popup is added over the current screen, which stays in place beneath it; the next screen
 * replaces the current one, so back builds the screen beneath again.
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

    /** Replaces the current screen with the next screen f; back builds current again. */
    public static void pushFragment(Fragment current, Fragment f) {
        current.getFragmentManager().beginTransaction()
                .replace(R.id.activity_main, f)
                .addToBackStack(null)
                .commit();
    }

    /** The display size in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
