/*
 * Builds the ordered list of levels from a JSON array of images and restores each level's saved
 * state. Images without a bundled large picture are skipped, word lists come from the device
 * locale or else English, and found words, elapsed time and best time are read from the "unique"
 * preferences under keys ending in the image id. updateJSON merges a downloaded image list into
 * the current one for Config.
 */
package com.telbenex.game.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telbenex.game.useful.EasyAdri.Useful;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelListModel implements Serializable {
    public List<LevelModel> levels;

    public LevelListModel(Context context, JSONArray jsonArrayImages, final String[] fakePartsList, SharedPreferences pref) {
        levels = new ArrayList<>();

        // Parsing images
        try {
            // At most the first 375 array entries are read. mIndex keeps the array position, so it
            // can differ from the list position: if entry 2 has no picture, entry 3 gets mIndex 3
            // but sits at list index 2.
            for (int i = 0; i < jsonArrayImages.length() && i < 375; i++) {
                LevelModel model = new LevelModel(fakePartsList);

                model.imageId = jsonArrayImages.getJSONObject(i).getString("img_uuid");
                if (Useful.assetExists("pictures_large/" + model.imageId + ".jpg", context)) {
                    model.fakeParts = jsonArrayImages.getJSONObject(i).getInt("fake_parts");

                    JSONObject obj = jsonArrayImages.getJSONObject(i).getJSONObject("words");

                    try {
                        // If the locale key is missing, English is used; if "en" is missing too,
                        // the exception reaches the outer catch and parsing stops, keeping the
                        // levels already added.
                        model.setWords(obj.getJSONArray(Useful.getLocale()));
                    } catch (JSONException e) {
                        model.setWords(obj.getJSONArray("en"));
                    }

                    model.mIndex = i;
                    levels.add(model);
                }
            }
        } catch (JSONException e) {
            Log.e("LevelListModel", "Error parsing images JSON.");
        }

        // Check for states already found
        for (int i = 0; i < levels.size(); i++) {
            Boolean[] foundWords = new Boolean[8];
            Arrays.fill(foundWords, false);
            try {
                // The default is eight false values; a stored string that fails to parse leaves
                // that all-false array in place.
                String foundWordsString = pref.getString("foundWords-"+ levels.get(i).imageId, new Gson().toJson(foundWords));
                foundWords = new Gson().fromJson(foundWordsString, new TypeToken<Boolean[]>(){}.getType());
            } catch (JsonSyntaxException e) {
                Log.e("LevelListModel", "Inconsistancy foundWords");
            }

            int elapsed = pref.getInt("elapsed-"+ levels.get(i).imageId, 0);
            int lowest = pref.getInt("lowestTimespent-"+ levels.get(i).imageId, 0);

            LevelModel model = levels.get(i);
            model.foundWords = foundWords;
            model.timespent = elapsed;
            model.lowestTimespent = lowest;
            // A completed level with no best time gets its elapsed time as best time, which also
            // makes hasEverBeenCompleted true.
            if (model.isCompleted() && model.lowestTimespent == 0) {
                model.setLowestTimespent(model.timespent, context);
            }
        }
    }

    /* Returns whether the image is among the levels the player has already reached. */

    public boolean checkIfImageExists(String uuid, JSONArray images, int progress) throws JSONException {
        // Only the first progress entries of the picture list, the ones kept, are searched.
        for (int i = 0; i < progress && i < images.length(); i++) {
            if (images.getJSONObject(i).getString("img_uuid").equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /* Returns a JSONArray containing the updated list of images based on the player's progress. */

    public JSONArray updateJSON(JSONArray oldArray, JSONArray newArray, int playerProgress) {
        try {
            JSONArray output = new JSONArray();
            // Example: old [A, B, C], progress 2, new [B, D] gives [A, B, D]; C is dropped and B
            // is not repeated.
            for (int i = 0; i < playerProgress && i < oldArray.length(); i++) {
                output.put(oldArray.get(i));
            }

            for (int i = 0; i < newArray.length(); i++) {
                String uuid = newArray.getJSONObject(i).getString("img_uuid");
                if (!checkIfImageExists(uuid, oldArray, playerProgress)) {
                    output.put(newArray.get(i));
                }
            }

            return output;
        } catch (JSONException e) {
            Log.e("LevelListModel", e.toString());
        }

        // On a JSON error the old array is returned unchanged.
        return oldArray;
    }
}
