/*
 * Models one picture level: its words, each stored as a list of pieces, a shuffled set of tile
 * pieces with decoys, eight found-word flags and times in seconds. setWords must run once to build
 * words and pieces; validateWord then marks words found as the player types pieces. Found flags,
 * elapsed time and best time are written to the "unique" preferences under keys ending in imageId,
 * and a level counts as completed once eight flags are true.
 */
package com.telbenex.game.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class LevelModel implements Serializable {
    public String imageId;

    public int timespent = 0;
    public int lowestTimespent = 0;
    public int mIndex = 0;

    /**
     * Elements start null; LevelListModel replaces this array with the saved flags or eight false
     * values.
     */
    public Boolean[] foundWords = new Boolean[8];
        /**
         * Static, so shared by all levels; Config sets it to time_bonus_goal.
         */
        static public int timeout = 100;
        /**
         * A word may contain empty strings, which validateWord skips and getWordPieces drops.
         */
        public ArrayList<ArrayList<String>> words = new ArrayList<>();
        public ArrayList<String> pieces = new ArrayList<>();
    public ArrayList<LetterStatus> piecesStatus = new ArrayList<>();
    /**
     * getWordPieces counts this down while adding decoys, so after setWords it no longer holds the
     * loaded count.
     */
    public int fakeParts = 0;
    public String[] fakePartsList;

    public enum LetterStatus {
        ENABLED,
        DISABLED,
        PRESSED,
        HIGHLIGHTED
    }

    public LevelModel(final String[] fakePartsList) {
        this.fakePartsList = fakePartsList;
    }

    /**
     * Clears state in memory only; saveFoundWords and setElapsedTime persist it.
     */
    public void resetToReplay() {
        timespent = 0;
        foundWords = new Boolean[]{false, false, false, false, false, false, false, false};
        for (int i = 0; i < piecesStatus.size(); i++) {
            piecesStatus.set(i, LetterStatus.ENABLED);
        }
    }

    public void saveFoundWords(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("foundWords-"+ imageId, new Gson().toJson(foundWords));
        // commit writes synchronously, unlike apply.
        editor.commit();
    }

    public void setElapsedTime(int value, Context context) {
        if (context == null || context.getSharedPreferences("unique", Context.MODE_PRIVATE) == null) {
            return;
        }

        timespent = value;
        SharedPreferences mPrefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("elapsed-"+ imageId, value);
        editor.commit();
    }

    /**
     * Words are appended, not replaced, and on a JSON error the words parsed so far are kept
     * before the pieces are built and shuffled.
     */
    public void setWords(JSONArray words_array) {
        try {
            for (int i = 0; i < words_array.length(); i++) {
                ArrayList<String> arrayList = new ArrayList<>();
                JSONArray subSetArray = words_array.getJSONArray(i);
                for (int y = 0; y < subSetArray.length(); y++) {
                    arrayList.add(subSetArray.getString(y));
                }
                words.add(arrayList);
            }
        } catch(JSONException e) {
            Log.e("LevelModel", e.toString());
        }

        pieces = getWordPieces();

        Collections.shuffle(pieces);
    }

    public ArrayList<String> getFoundParts() {
        ArrayList<String> foundParts = new ArrayList<>();

        // Index i reads words.get(i), so a true flag needs a word at that index.
        for (int i = 0; i < 8; i++) {
            if (foundWords[i]) {
                foundParts.addAll(getWordPieces(i));
            }
        }

        return foundParts;
    }

    /**
     * True when the piece is part of any word already found.
     */
    public boolean isFound(String word) {
        for (int i = 0; i < 8; i++) {
            if (foundWords[i]) {
                ArrayList<String> foundParts = getWordPieces(i);
                for (String piece : foundParts) {
                    if (piece.equals(word)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Tries each word not yet found, walking the word with x and the typed pieces with y; empty
     * word entries are skipped even after the typed pieces run out. A match needs both fully
     * consumed, then marks the word found and returns it with its empty entries; otherwise null.
     */
    public ArrayList<String> validateWord(ArrayList<String> typedWord) {
        if (typedWord.size() == 0) {
            return null;
        }

        for (int i = 0; i < words.size(); i++) {
            if (!foundWords[i]) {
                ArrayList<String> formula = words.get(i);
                int y = 0;
                int x = 0;

                while (x < formula.size() && (y < typedWord.size() || formula.get(x).equals(""))) {
                    /* We let empty entries through because of the way they're
                     * serialized in JSON. If we find an empty entry in the formula,
                     * we skip validation, also past the last typed piece. */

                    if (formula.get(x).equals("")) {
                        x++;
                        continue;
                    }

                    // Example: formula ["", "ca", "t", ""] matches typed ["ca", "t"], and not typed
                    // ["ca", "t", "s"].
                    if (typedWord.get(y).equals(formula.get(x))) {
                        y++;
                        x++;
                    } else {
                        break;
                    }
                }

                // Example: word ["ca", "t"] and typed ["ca"] end with x at 1, so there is no
                // match.
                if (x == formula.size() && y == typedWord.size()) {
                    foundWords[i] = true;
                    return formula;
                }
            }
        }

        return null;
    }

    /**
     * Counts true flags over the whole array, not only over indices that have words.
     */
    public int getScore() {
        int score = 0;

        for (int i = 0; i < foundWords.length; i++) {
            if (foundWords[i] == null) {
                Log.d("adri", "we've got a bad " + mIndex + " (" + i);
            }
            if (foundWords[i])
                score++;
        }

        return score;
    }

    public ArrayList<String> getWordPieces(int id) {
        ArrayList<String> returnArray = new ArrayList<>();

        for (String piece : words.get(id)) {
            if (!piece.isEmpty())
                returnArray.add(piece);
        }

        return returnArray;
    }

    /**
     * Appends to the pieces field and returns that same list, with one ENABLED status per piece
     * added. Decoys are drawn at random, with repeats, from fakePartsList; an empty list adds
     * none.
     */
    private ArrayList<String> getWordPieces() {
        for (int i = 0; i < words.size(); i++) {
            ArrayList<String> tmp = getWordPieces(i);
            pieces.addAll(tmp);
            for (String str : tmp) {
                piecesStatus.add(LetterStatus.ENABLED);
            }
        }

        Random r = new Random();
        while (fakeParts-- > 0 && fakePartsList.length > 0) {
            pieces.add(fakePartsList[r.nextInt(fakePartsList.length)]);
            piecesStatus.add(LetterStatus.ENABLED);
        }

        return pieces;
    }

    public boolean isCompleted() {
        return getScore() >= 8;
    }

    /**
     * A best time of 0 is read as never completed.
     */
    public boolean hasEverBeenCompleted() {
        return lowestTimespent != 0;
    }

    public int getElapsedMinutes(int time) {
        return time / 60;
    }

    public int getElapsedMinutes() {
        return timespent / 60;
    }

    public int getElapsedSeconds(int time) {
        return time % 60;
    }

    public int getElapsedSeconds() {
        return timespent % 60;
    }

    public boolean isWordFound(int i) {
        return foundWords[i];
    }

    /**
     * Example: 125 seconds gives "2:05".
     */
    public String secondsToTimeString(int time) {
        return String.format(Locale.getDefault(), "%d:%02d", getElapsedMinutes(time), getElapsedSeconds(time));
    }

    public String getElapsedTimeString() {
        return secondsToTimeString(timespent);
    }

    public String getBestElapsedTimeString() {
        return secondsToTimeString(lowestTimespent);
    }

    /**
     * Persists synchronously under lowestTimespent-<imageId>; a null context changes nothing.
     */
    public void setLowestTimespent(int value, Context context) {
        if (context == null)
            return;

        lowestTimespent = value;
        SharedPreferences mPrefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("lowestTimespent-"+ imageId, value);
        editor.commit();
    }
}
