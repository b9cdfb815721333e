// Stand-in for Google's consent library (com.google.ads.consent): no consent server is reachable
// here, so the player's location stays unknown and counts as inside the EEA.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation sInstance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ConsentInformation();
        return sInstance;
    }

    /** True when the player is in the EEA or the location is unknown (always unknown here). */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
