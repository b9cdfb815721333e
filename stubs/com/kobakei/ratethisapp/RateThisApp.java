// Stand-in for the RateThisApp library: asks the player once to rate the game on its store page.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class RateThisApp {

    private static final String PREFS = "RateThisApp";
    private static final String KEY_SHOWN = "shown";

    /** Shows the rating dialog the first time only. */
    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unlike the RateThisApp library, which waits until its install-day and launch-count
        // criteria are met, this stub shows the dialog on the first call and never again.
        if (prefs.getBoolean(KEY_SHOWN, false))
            return;
        prefs.edit().putBoolean(KEY_SHOWN, true).apply();

        new AlertDialog.Builder(context)
                .setTitle("Rate this game")
                .setMessage("If you enjoy the game, would you take a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName()));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w("RateThisApp", "No store app: " + e);
                        }
                    }
                })
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
