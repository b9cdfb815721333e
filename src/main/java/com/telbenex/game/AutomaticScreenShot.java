/*
 * Drives the app through a fixed, timed script that captures store-style screenshots for eight
 * locales in turn. trigger sets player state once, then doAllLanguages walks the locale list,
 * starting each locale only from the previous one's completion callback. For each locale,
 * doLanguage switches locale, rebuilds the level list from empty stored state, seeds progress with
 * setupLevels and opens the home screen. doLevels then captures the level list and calls doInLevel
 * for four levels in a chain. Every step waits on a fixed delay instead of a UI signal, so the
 * delays set the pace of the whole run.
 */
package com.telbenex.game;

import android.content.Context;
import android.text.TextUtils;

import com.telbenex.game.model.LevelListModel;
import com.telbenex.game.model.LevelModel;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;
import com.telbenex.game.useful.EasyAdri.JavaHelpers;
import com.telbenex.game.useful.EasyAdri.Useful;

import java.util.ArrayList;

import org.json.JSONArray;

public class AutomaticScreenShot {
    /**
     * Leaves a fixed 500 ms gap after a capture before the next step starts.
     */
    private static void waitAndDone(final JavaHelpers.Callback done) {
        JavaHelpers.after(500, done);
    }
    private static void doInLevel(final String language, final MainActivity activity, final int levelId, final JavaHelpers.Callback done) {
        final InLevelFragment fragment = InLevelFragment.newInstance(activity.mLevels.levels.get(levelId));
        FragmentUseful.pushFragmentOnTop(activity.getSupportFragmentManager(), fragment);
        // The 1500 ms wait gives the pushed fragment time to come up before its level model is
        // read and letters are pressed.
        JavaHelpers.after(1500, new JavaHelpers.Callback() {
            @Override
            public void call() {
                // Finds the first unfound word among the eight, presses every piece except its
                // last and stops, so the capture shows a partly entered word. For pieces [A, B,
                // C], A and B are pressed and C is left.
                for (int i = 0 ; i < 8 ; i++) {
                    if (!fragment.mLevel.foundWords[i]) {
                        ArrayList<String> pieces = fragment.mLevel.getWordPieces(i);
                        // A two-piece word would get only one piece pressed, so it is skipped and
                        // the scan moves to the next word.
                        if (pieces.size() == 2) continue;
                        // Check from 0 to size() - 1
                        for (int p = 0; p < pieces.size() - 1; p++) {
                            String piece = pieces.get(p);
                            // Presses the first ENABLED or HIGHLIGHTED slot whose text matches the
                            // piece; the break keeps it to one press per piece even when several
                            // slots share that text.
                            for (int j = 0; j < fragment.mLevel.pieces.size(); j++) {
                                if ((fragment.mLevel.piecesStatus.get(j) == LevelModel.LetterStatus.ENABLED || fragment.mLevel.piecesStatus.get(j) == LevelModel.LetterStatus.HIGHLIGHTED) && fragment.mLevel.pieces.get(j).equals(piece)) {
                                    fragment.pressLetter(j);
                                    break;
                                }
                            }
                        }
                        // Only the first qualifying word is entered; later unfound words stay
                        // untouched.
                        break;
                    }
                }
                // For level 27 in "en-US" the file is named "inlevel_27_en-US.png".
                Useful.takeScreenshot(activity, "inlevel_" + levelId + "_" + language + ".png");
                AutomaticScreenShot.waitAndDone(done);
            }
        });
    }
    private static void doLevels(HomeFragment fragment, final String language, final MainActivity activity, final JavaHelpers.Callback done) {
        fragment.loadLevels();
        JavaHelpers.after(1500, new JavaHelpers.Callback() {
            @Override
            public void call() {
                Useful.takeScreenshot(activity, "levels_" + language + ".png");
                AutomaticScreenShot.waitAndDone(new JavaHelpers.Callback() {
                    @Override
                    public void call() {
                        // Opens levels 27, 7, 6 and 19, the same levels setupLevels marks as
                        // partly solved, and hands the language's done callback only to the last
                        // one.
                        doInLevel(language, activity, 27, new JavaHelpers.Callback() {
                            @Override
                            public void call() {
                                doInLevel(language, activity, 7, new JavaHelpers.Callback() {
                                    @Override
                                    public void call() {
                                        doInLevel(language, activity, 6, new JavaHelpers.Callback() {
                                            @Override
                                            public void call() {
                                                doInLevel(language, activity, 19, done);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
    private static void doLanguage(final String language, final MainActivity activity, final JavaHelpers.Callback done) {
        // "pt-BR" splits into language "pt" and country "BR"; a code with no dash passes an empty
        // country.
        String[] locale = TextUtils.split(language, "-");
        activity.setLocale(locale[0], locale.length > 1 ? locale[1] : "");
        // Prepare the levels
        JSONArray images = activity.getCurrentImages();
        // Useful.getLocale() is read after setLocale, so the drawn-word asset matches the new
        // locale. When the asset cannot be loaded, the level list gets no drawn words.
        String draw = Useful.loadAssetString("draw/draw_" + Useful.getLocale(), activity);
        String[] drawnWords = (draw != null ? TextUtils.split(draw, "\n") : new String[0]);
        // Clears the "unique" preferences before they are handed to the new model, so each
        // language's level list is built from empty stored state.
        activity.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().clear().commit();
        activity.mLevels = new LevelListModel(activity, images, drawnWords, activity.getSharedPreferences("unique", Context.MODE_PRIVATE));
        // Must run after mLevels is replaced; seeding before that would be lost with the old
        // model.
        AutomaticScreenShot.setupLevels(activity);
        // Load the home screen, then move on to the levels
        final HomeFragment fragment = activity.loadHome();
        JavaHelpers.after(2000, new JavaHelpers.Callback() {
            @Override
            public void call() {
                doLevels(fragment, language, activity, done);
            }
        });
    }
    private static void doAllLanguages(final MainActivity activity, final int index) {
        // The recursion ends once index passes the last of the eight codes.
        String[] languages = {"de-DE", "en-US", "es-ES", "fr-FR", "it-IT", "nl-NL", "pt-BR", "ru-RU"};
        if (index >= languages.length) return;
        doLanguage(languages[index], activity, new JavaHelpers.Callback() {
            @Override
            public void call() {
                AutomaticScreenShot.doAllLanguages(activity, index + 1);
            }
        });
    }
    /**
     * Marks levels 0 and 2 as fully solved with elapsed times 68 and 238, and gives levels 27, 19,
     * 6 and 7 some found words. It needs at least 28 levels, each with a foundWords array of five
     * or more entries.
     */
    private static void setupLevels(MainActivity activity) {
        activity.mLevels.levels.get(0).setElapsedTime(68, activity);
        // Replaces the array with eight trues, matching the eight words scanned in doInLevel.
        activity.mLevels.levels.get(0).foundWords = new Boolean[]{true, true, true, true, true, true, true, true};
        activity.mLevels.levels.get(2).setElapsedTime(238, activity);
        activity.mLevels.levels.get(2).foundWords = new Boolean[]{true, true, true, true, true, true, true, true};
        activity.mLevels.levels.get(27).foundWords[2] = true;
        activity.mLevels.levels.get(27).foundWords[4] = true;
        activity.mLevels.levels.get(19).foundWords[2] = true;
        activity.mLevels.levels.get(19).foundWords[4] = true;
        activity.mLevels.levels.get(19).foundWords[0] = true;
        activity.mLevels.levels.get(6).foundWords[2] = true;
        activity.mLevels.levels.get(6).foundWords[4] = true;
        activity.mLevels.levels.get(7).foundWords[2] = true;
        activity.mLevels.levels.get(7).foundWords[4] = true;
    }
    /**
     * Coins, progress and selected level are set once, before the first locale, and are not reset
     * between locales.
     */
    public static void trigger(final MainActivity activity) {
        activity.mPlayer.setCoin(415);
        activity.mPlayer.setProgress(5);
        activity.mPlayer.setSelectedLevel(5);
        doAllLanguages(activity, 0);
    }
}
