/*
 * Base fragment that hides the status bar on creation and closes itself through the activity's
 * back handling. It reaches the activity through a cast to MainActivity.
 */
package com.telbenex.game;

import android.os.Bundle;

import com.easy.adri.EasyFragment;

public class MyFragment extends EasyFragment {

    /**
     * Throws ClassCastException if the host activity is not a MainActivity; returns null while
     * detached.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMainActivity().hideStatusBar();
    }

    /**
     * Close the fragment
     * The pending result callbacks are cleared
     */
    public void backClose() {
        MainActivity activity = getMainActivity();
        if (activity == null)
            return;

        // Both result callbacks are cleared after the back press, so callers that need them must
        // read them before calling backClose.
        activity.onBackPressed();
        activity.mOnFragmentResult = null;
        activity.mOnFragmentResultCb = null;
    }
}
