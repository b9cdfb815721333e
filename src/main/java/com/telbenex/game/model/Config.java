/*
 * Holds the game's tuning values, read from JSON. The constructor fills the int fields from the
 * config saved in the "unique" preferences, or from the bundled asset when none is saved, then
 * starts a background task that downloads the remote config, applies it and saves it. Run off the
 * main thread with a newer last_image_update, loadConfig also downloads an image list, merges it
 * with the levels already reached, saves it and rebuilds the activity's level list. If the saved
 * config fails to parse, the bundled asset is applied and nothing is downloaded.
 */
package com.telbenex.game.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.telbenex.game.MainActivity;
import com.telbenex.game.useful.EasyAdri.Useful;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * We load the saved config first (or the bundled one, assets/config/config.json, if none was saved).
 * We then try to load the remote version.
 * Filling up the variables with the local values first means that we can use this config early and not worry about
 * a crash where the variables haven't yet been loaded.
 */
public class Config {
    /**
     * loadConfig sets each int field declared in this class from the key of the same name inside
     * the JSON "config" object, so adding or renaming an int field changes the keys the JSON must
     * carry; a missing key throws JSONException out of loadConfig.
     */
    public int ads_words_interval;
    public int hint_notification_interval;

    public int initial_coin_count;
    public int word_found_reward;
    public int bonus_part_cost;
    /**
     * The 40 only holds until loadConfig runs; a loaded config overwrites it like the other int
     * fields.
     */
    public int replay_cost = 40;
    public int unlock_image_cost;
    public int first_image_index_with_ads;
    public int time_bonus_goal;
    public int time_bonus_reward;
    public int daily_coin_reward;
    public int share_coin_reward;
    public int store_rewarded_video_reward;
    public int image_end_rewarded_video_reward;
    public int interval_between_ads;
    public int interval_between_ads_voodoo;

    public JSONObject coinStore;

    private MainActivity mActivity;

    public boolean noAd = false;

    public Config(final MainActivity activity, final String[] fakePartsList) {
        mActivity = activity;
        String localConfig = mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE).getString("config", null);
        noAd = mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE).getBoolean("no_ad", false);
        if (localConfig == null) {
            localConfig = Useful.loadJSONFromAsset("config/config.json", activity);
        }

        try {
            // On the main thread this call only fills values, because loadConfig returns at its
            // Looper check before any network work. The download task below is started only when
            // this first load succeeds.
            loadConfig(new JSONObject(localConfig), fakePartsList, false);

            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... params) {
                    Log.d("Config", "Loading config from the internet");
                    JSONObject update = Useful.loadJSONFromInternet("https://static.example/config_android-2.3.json");
                    if (update != null) {
                        try {
                            loadConfig(update, fakePartsList, false);
                            // The download is saved only after loadConfig accepted it without a
                            // JSONException, so a config it rejects is not reused on the next
                            // launch.
                            activity.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().putString("config", update.toString()).apply();
                        } catch (JSONException e) {
                            Log.e("Config", "Could not download configuration: " + e.toString());
                        }
                    }
                    return null;
                }
            }.execute();

        } catch (JSONException e) {
            Log.e("Config", "Error loading JSON for configuration: " + e.toString());

            // If localConfig fails for some reason, let's load the static version
            String initialConfig = Useful.loadJSONFromAsset("config/config.json", activity);
            try {
                // isOffline true makes loadConfig stop after the values, skipping the image-list
                // update.
                loadConfig(new JSONObject(initialConfig), fakePartsList, true);
            } catch (JSONException e2) {
                Log.e("Config", "Fatal config error " + e2.toString());
            }
        }
    }

    private void loadConfig(JSONObject json, String[] fakePartsList, boolean isOffline) throws JSONException {
        /* Let's set the parameters dynamically from the JSON */

        final Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.getType() == int.class) {
                try {
                    field.setInt(this, json.getJSONObject("config").getInt(field.getName()));
                    Log.d("Config", "Loaded number " + field.getName() + " = " + field.getInt(this));
                } catch (IllegalAccessException e) {
                    Log.d("Config", "Loading field failed " + e.toString());
                }
            }
        }

        coinStore = json.getJSONObject("coin_store");
        // LevelModel.timeout is static, so this one value applies to every level.
        LevelModel.timeout = this.time_bonus_goal;

        // The image update below does network I/O, so it is only attempted from a background
        // thread and never in the offline fallback.
        if (Looper.myLooper() == Looper.getMainLooper() || isOffline) {
            return;
        }

        /* We check if we need to update the image list */

        int last_image_update = json.getInt("last_image_update");
        SharedPreferences prefs = mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE);

        // Only a number greater than the one stored (0 when none is stored) triggers a download;
        // the stored number is updated only after a successful fetch, so a failed fetch is retried
        // on a later start.
        if (last_image_update <= prefs.getInt("last_image_update", 0)) {
            return;
        }

        JSONObject imageJson = Useful.loadJSONFromInternet("https://static.example/images_android-2.3.json");

        if (imageJson != null) {
            Log.d("adrien", "we have acquired the new images");
            int playerProgress = mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE).getInt("progress", 1);

            JSONArray newImageArray = imageJson.getJSONArray("images");
            // Keeps the first playerProgress images of the current list in place and appends
            // downloaded images not among them, so levels already reached keep their positions.
            JSONArray merge = mActivity.mLevels.updateJSON(mActivity.getCurrentImages(), newImageArray, playerProgress);
            JSONObject newImageJSON = new JSONObject();
            newImageJSON.put("images", merge);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_image_update", last_image_update);
            editor.putString("images", newImageJSON.toString());
            editor.apply();

            mActivity.mLevels = new LevelListModel(mActivity, merge, fakePartsList, mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE));

            // Keep the player's progress within the new level count
            if (playerProgress >= mActivity.mLevels.levels.size()) {
                // Example: saved progress 12 against a merged list of 10 levels sets progress to
                // 10.
                mActivity.mPlayer.setProgress(mActivity.mLevels.levels.size());
            }
        }
    }

    /**
     * Turns ads off for this and later launches by saving no_ad, which the constructor reads back.
     */
    public void disableAd()
    {
        noAd = true;
        mActivity.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().putBoolean("no_ad", true).apply();
    }
}
