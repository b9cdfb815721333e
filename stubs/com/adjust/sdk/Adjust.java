// Stand-in for the Adjust attribution SDK: no attribution service is reached, events are logged.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";

    public static void trackEvent(AdjustEvent event) {
        if (event.revenue != null)
            Log.i(TAG, "Event " + event.eventToken + " revenue " + event.revenue + " " + event.currency);
        else
            Log.i(TAG, "Event " + event.eventToken);
    }
}
