// Stand-in for the "easy adri" helper library's EasyFragment: the base of the game's screens.
package com.easy.adri;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment that pushes screens on the back stack and hears when it is on top again.
 */
public class EasyFragment extends Fragment {

    private FragmentManager mManager;
    private int mDepth;
    private int mLastCount;

    private final FragmentManager.OnBackStackChangedListener mBackStackListener =
            new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Only a drop back to this fragment's depth counts, not its own push.
            int count = mManager.getBackStackEntryCount();
            boolean dropped = count == mDepth && mLastCount > mDepth;
            mLastCount = count;
            if (dropped && isAdded())
                onTopOfStack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transaction that added this fragment is already counted here.
        mManager = getFragmentManager();
        mDepth = mManager.getBackStackEntryCount();
        mLastCount = mDepth;
        mManager.addOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onDestroy() {
        if (mManager != null)
            mManager.removeOnBackStackChangedListener(mBackStackListener);
        super.onDestroy();
    }

    /** True once the fragment is no longer attached to its activity. */
    public boolean guardAttached() {
        return !isAdded() || getActivity() == null;
    }

    /**
     * Replaces this screen with f in the container and records it on the back stack under tag, so
     * back builds this screen again.
     */
    public void pushFragment(Fragment f, int containerId, String tag) {
        getFragmentManager().beginTransaction()
                .replace(containerId, f, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** Called when this fragment is on top again after the screen above it was popped. */
    public void onTopOfStack() {
    }
}
