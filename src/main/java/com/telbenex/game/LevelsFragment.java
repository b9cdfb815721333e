/*
 * Shows the level selection screen: a grid of thumbnails, a large preview of the selected level,
 * and a play button. The shared level list is trimmed to the number of thumbnail assets. Tapping
 * an unlocked cell selects and plays it, while tapping the first locked cell offers a coin unlock
 * whose result raises progress by one. Playing a completed level first goes through a replay popup
 * that resets the level. Levels at or beyond first_image_index_with_ads show an interstitial
 * before InLevelFragment is pushed. The selection lives on the player and is re-adjusted whenever
 * this fragment returns to the top of the stack.
 */
package com.telbenex.game;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.easy.adri.JavaHelpers;
import com.telbenex.game.adapter.GridLevelsAdapter;
import com.telbenex.game.model.LevelListModel;
import com.telbenex.game.model.LevelModel;
import com.telbenex.game.useful.Ad;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;
import com.telbenex.game.useful.EasyAdri.Useful;
import com.kobakei.ratethisapp.RateThisApp;

public class LevelsFragment extends MyFragment {
    public String TAG = "LevelsFragment";
    private RelativeLayout mLayout;
    private GridView mGridView;
    private GridLevelsAdapter mAdapter;

    public static LevelsFragment newInstance() {
        return new LevelsFragment();
    }

    /**
     * selectedLevel is used directly as a list index, without clamping.
     */
    private LevelModel getSelectedLevel() {
        int levelIndex = getMainActivity().mPlayer.selectedLevel;
        return getMainActivity().mLevels.levels.get(levelIndex);
    }

    private void triggerInGameSegue(int levelIndex) {
        LevelModel level = getMainActivity().mLevels.levels.get(levelIndex);
        InLevelFragment f = InLevelFragment.newInstance(level);
        FragmentUseful.pushFragment(this, f);
    }

    private void playAdThenSegue(final int levelIndex) {
        // The segue is stored as a static close callback before the ad is shown, so the level
        // opens only when that callback is invoked.
        Ad.onInterstitialClose = new JavaHelpers.Callback() {
            @Override
            public void call() {
                triggerInGameSegue(levelIndex);
            }
        };

        Ad.showInterstitial(getMainActivity());
    }

    private void play(final int levelIndex) {
        // For a completed level, a replay popup priced at replay_cost is pushed, and the stored
        // result runnable resets the level before continuing the way an uncompleted level does.
        if (getSelectedLevel().isCompleted()) {
            OkButtonPopupFragment f = OkButtonPopupFragment.newInstance("replay",
                    getMainActivity().mConfig.replay_cost);
            f.logo = R.drawable.icon_replay;
            f.logo_background = R.drawable.joker_background;
            f.logo_padding = Useful.dpToPx(10, getContext());

            getMainActivity().mOnFragmentResult = new Runnable() {
                @Override
                public void run() {
                    resetLevelDataToReplay(levelIndex);

                    // With first_image_index_with_ads set to 3, indices 0 to 2 open directly and
                    // index 3 onward go through an interstitial.
                    if (levelIndex >= getMainActivity().mConfig.first_image_index_with_ads) {
                        playAdThenSegue(levelIndex);
                    } else {
                        triggerInGameSegue(levelIndex);
                    }
                }
            };

            FragmentUseful.pushFragmentOnTop(this, f);
        } else {

            if (levelIndex >= getMainActivity().mConfig.first_image_index_with_ads) {
                playAdThenSegue(levelIndex);
            } else {
                triggerInGameSegue(levelIndex);
            }
        }
    }

    public LevelsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_levels, container, false);
        // Called before the grid is built, so the adapter sees any progress this call changes.
        getMainActivity().mPlayer.unlockLevelIfAllDone();

        final View playButton = mLayout.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Useful.animatePopsUp(playButton, -1, new Runnable() {
                    @Override
                    public void run() {
                        play(getMainActivity().mPlayer.selectedLevel);
                    }
                });
            }
        });

        Useful.animatePopsUp(playButton, 1);

        playButton.setBackground(getResources().getDrawable(R.drawable.button_shape));
        getActivity().findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        setGridLevels();
        adjustSelected();
        Useful.makeItAButton(playButton, getResources().getColor(R.color.orange), Color.WHITE, 0);

        Useful.animatePopsUp(playButton, 1);

        RateThisApp.showRateDialogIfNeeded(this.getContext());

        return mLayout;
    }

    /**
     * Clamps the selection into range; for example, with 12 levels a saved 15 becomes 11. If that
     * level has ever been completed, it scans down from progress-1 and takes the first level that
     * never was. With progress 5, where level 4 is done and level 3 is not, the selection moves to
     * 3. If every level is done, the clamped value stays.
     */
    public void adjustSelected() {
        // Skips all work while guardAttached() is true.
        if (guardAttached()) return;
        int selected = getMainActivity().mPlayer.selectedLevel;
        LevelListModel levels = getMainActivity().mLevels;

        if (selected < 0) selected = 0;
        if (selected >= levels.levels.size()) selected = levels.levels.size() - 1;

        if (levels.levels.get(selected).hasEverBeenCompleted()) {
            for (int i = getMainActivity().mPlayer.progress - 1; i >= 0; --i) {
                if (!levels.levels.get(i).hasEverBeenCompleted()) {
                    selected = i;
                    getMainActivity().mPlayer.setSelectedLevel(selected);
                    break;
                }
            }
        }

        setSelectedLevel(selected);
        // Scrolls to one cell before the selection so the previous level stays in view; at 0 no
        // scroll is done.
        if (selected > 0) mGridView.smoothScrollToPosition(selected - 1);
    }

    private LevelListModel getLevels() {
        return getMainActivity().mLevels;
    }

    /**
     * Saves the selection on the player and rebinds the preview's click handler each time, so a
     * tap always plays the latest position.
     */
    private void setSelectedLevel(final int position) {
        getMainActivity().mPlayer.setSelectedLevel(position);
        ImageView selectedImage = mLayout.findViewById(R.id.selected_image);

        selectedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play(position);
            }
        });

        try {
            // The large image is loaded from "pictures_large/<imageId>.jpg"; if memory runs out,
            // the preview keeps its previous image.
            Drawable drawable = Useful.drawableFromAsset("pictures_large/" + getMainActivity().mLevels.levels.get(position).imageId + ".jpg",
                    getActivity());
            selectedImage.setImageDrawable(drawable);
        } catch (OutOfMemoryError OOME) {
            Log.e(TAG, "Memory too low");
        }
    }

    private void setGridLevels() {
        mGridView = mLayout.findViewById(R.id.grid_levels);

        // The count is the smaller of the two; for example, 40 thumbnails and 50 levels give 40.
        // subList replaces the activity's shared list, so later code everywhere sees the trimmed
        // list.
        int size = Useful.countAsset("pictures_thumbnails", getContext());
        int actualSize = getLevels().levels.size();
        size  = size > actualSize ? actualSize : size;

        getLevels().levels = getLevels().levels.subList(0, size);

        mAdapter = new GridLevelsAdapter(getLevels().levels, getMainActivity());

        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                int progress = getMainActivity().mPlayer.progress;

                Useful.click(getContext());

                // Positions below progress are unlocked, position equal to progress is the next
                // locked level, and taps on higher positions are ignored.
                if (position < progress) {
                    setSelectedLevel(position);
                    play(position);
                } else if (position == progress) {
                    OkButtonPopupFragment f = OkButtonPopupFragment.newInstance(
                            getString(R.string.unlock_image_message_complete_previous_images) + "\n\n" +
                            getString(R.string.unlock_image_message_unlock_with_coins)
                            , getMainActivity().mConfig.unlock_image_cost
                    );
                    // The thumbnail shown in the popup is read from
                    // "pictures_thumbnails/thumb_<imageId>.jpg".
                    f.image = Useful.drawableFromAsset(
                      "pictures_thumbnails/thumb_" + getLevels().levels.get(position).imageId + ".jpg",
                      getMainActivity()
                    );

                    getMainActivity().mOnFragmentResult = new Runnable() {
                        @Override
                        public void run() {
                            // Unlocking adds one to progress and refreshes the grid so the newly
                            // unlocked cell redraws.
                            getMainActivity().mPlayer.setProgress(getMainActivity().mPlayer.progress + 1);
                            mAdapter.notifyDataSetChanged();
                        }
                    };

                    FragmentUseful.pushFragmentOnTop(LevelsFragment.this, f);
                }
            }
        });

    }

    /**
     * Re-runs the selection check when returning from another screen, for example after a level is
     * finished.
     */
    @Override
    public void onTopOfStack() {
        adjustSelected();
    }

    /**
     * Only the model of levelIndex is reset, before the level is opened again.
     */
    private void resetLevelDataToReplay(int levelIndex) {
        getMainActivity().mLevels.levels.get(levelIndex).resetToReplay();
    }
}
