/*
 * Keeps the player's coins, progress (the number of levels unlocked), selected level and ad
 * countdown, writing coins, progress and selection to the "unique" preferences as they change. The
 * constructor reads MainActivity's mConfig and coin text view, so both must exist first; unlock
 * checks read mLevels. One-off flags for the daily video, hint counts and popups go to the
 * activity's own getPreferences file, separate from "unique".
 */
package com.telbenex.game.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.telbenex.game.MainActivity;
import com.telbenex.game.useful.EasyAdri.Useful;

import java.util.Calendar;

public class Player {
    public int coinCount;
    public int progress;
    public int selectedLevel = 0;
    /**
     * Reset from config on each construction; it is not saved.
     */
    public int remainingWordsBeforeAd = 7;

    MainActivity mMainActivity;

    private SharedPreferences getPrefs() {
        return mMainActivity.getSharedPreferences("unique", Context.MODE_PRIVATE);
    }

    public Player(MainActivity activity) {
        mMainActivity = activity;
        coinCount = getPrefs().getInt("coinCount", -1);
        // -1 marks no saved count, so a new player starts with initial_coin_count.
        coinCount = coinCount == -1 ? mMainActivity.mConfig.initial_coin_count : coinCount;
        setCoin(coinCount);
        progress = getPrefs().getInt("progress", 1);
        selectedLevel = getPrefs().getInt("selectedLevel", 0);

        remainingWordsBeforeAd = activity.mConfig.ads_words_interval;
    }

    /**
     * Refuses, returning false, when the payment would leave a negative balance. A negative amount
     * is a gain: coins fly from position to the coin icon instead of the reverse. Example: with 50
     * coins, pay(60, p) fails and pay(-20, p) leaves 70.
     */
    public boolean pay(int coins, int position[]) {
        if (coinCount - coins < 0) {
            return false;
        }

        int endPosition[] = Useful.getLocationCenter(mMainActivity.mCoinImage);

        if (coins >= 0) {
            int positionCopy[] = new int[2];
            System.arraycopy(position, 0, positionCopy, 0, 2);
            Useful.animateCoins(mMainActivity, endPosition, positionCopy);
        } else {
            Useful.animateCoins(mMainActivity, position, endPosition);
        }

        setCoin(coinCount - coins);

        return true;
    }

    public void setCoin(int value) {
        coinCount = value;
        mMainActivity.mCoinTextView.setText(Integer.toString(coinCount));
        Useful.saveIntPref(mMainActivity, "coinCount", coinCount);
    }

    public void setProgress(int value) {
        // Values above 374 are stored as 374, so 400 becomes 374.
        if (value > 374) {
            setProgress(374);
            return;
        }
        Useful.saveIntPref(mMainActivity, "progress", value);
        progress = value;
    }

    public void setSelectedLevel(int level) {
        selectedLevel = level;
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putInt("selectedLevel", level);
        edit.apply();
    }

    private boolean allLevelsAreComplete() {
        // Checks the first progress levels, so progress must not exceed the level count.
        for (int i = 0; i < progress; i++) {
            if (!mMainActivity.mLevels.levels.get(i).isCompleted()) {
                return false;
            }
        }

        return true;
    }

    public void unlockLevelIfAllDone() {
        if (progress >= mMainActivity.mLevels.levels.size()) {
            return;
        }

        // progress - 1 indexes the last unlocked level. Example: progress 3 with level index 2
        // completed unlocks a fourth level.
        if (allLevelsAreComplete() || mMainActivity.mLevels.levels.get(progress - 1).isCompleted()) {
            setProgress(progress+1);
        }
    }

    public void setWatchedVideo() {
        // Only the day of the year is stored and compared.
        int day_of_year = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences.Editor editor = mMainActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("video_reward_day", day_of_year);
        editor.commit();
    }

    public boolean hasWatchedHintForLevel(String uuid) {
        SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        int watchCount = settings.getInt("hint" + uuid, 0);
        // True once setWatchHintForLevel has been called twice for this uuid.
        return watchCount >= 2;
    }

    public void setWatchHintForLevel(String uuid) {
        final SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int currentValue = settings.getInt("hint" + uuid, 0);
        editor.putInt("hint" + uuid, currentValue+1);
        editor.commit();
    }

    public boolean hasWatchedVideoToday() {
        int day_of_year = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        return settings.getInt("video_reward_day", -1) == day_of_year;
    }

    public void setSawGdprPopup() {
        SharedPreferences.Editor editor = mMainActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("hasSeenGdprPopup", true);
        editor.apply();
    }

    public boolean hasSeenGdprPopup() {
        SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        return settings.getBoolean("hasSeenGdprPopup", false);
    }

    public void setSawLetterJokerPopup() {
        SharedPreferences.Editor editor = mMainActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("sawLetterJokerPopup", true);
        editor.apply();
    }

    public boolean hasSeenLetterJokerPopup() {
        SharedPreferences settings = mMainActivity.getPreferences(Context.MODE_PRIVATE);
        return settings.getBoolean("sawLetterJokerPopup", false);
    }
}
