/*
 * Tests the levels grid and what its cells open. Saved state, such as completed levels and
 * progress, is written to the "unique" preferences before start(), and cells are read either as
 * fresh adapter views or as the grid's children after a return. Drawables are compared by constant
 * state, so a cell's icon is matched against the drawable resource it should show. The tests also
 * cover the unlock cost with the store as a fallback, the replay cost, the interstitial flag, the
 * full-screen picture and the run that writes a screenshot per language and screen.
 */
package com.telbenex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * The levels screen, unlocking, playing, zooming, automatic screenshots.
 */
public class LevelsTest extends GameTest {

    /** Saves level i as completed once, in time seconds, before the game starts. */
    private static void completed(int i, int time) throws Exception {
        // Eight true flags mark every word found; the time is the best time in seconds.
        String id = uuid(i);
        prefs().edit().putInt("lowestTimespent-" + id, time)
                .putString("foundWords-" + id, "[true,true,true,true,true,true,true,true]").commit();
    }

    private GridView grid() {
        return top().getView().findViewById(R.id.grid_levels);
    }

    /**
     * A null convertView makes the adapter build a new cell from its current data, so cells
     * outside the visible part of the grid can be checked too.
     */
    private View cell(int i) {
        return grid().getAdapter().getView(i, null, grid());
    }

    private void tapCell(int i) {
        // The id argument is 0, since only the position picks the level.
        grid().performItemClick(cell(i), i, 0);
        idle(1500);
    }

    private boolean shows(View view, int drawable) {
        // ImageViews are judged by their drawable and other views by their background.
        Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        // A new Drawable is made on each load, but loads of one resource share a constant state,
        // so comparing those states tells which resource is shown; the view must also be visible.
        return view.getVisibility() == View.VISIBLE
                && d.getConstantState() == activity.getDrawable(drawable).getConstantState();
    }

    private void assertInLevel(int index) {
        assertTrue(top() instanceof InLevelFragment);
        // The picture uuid shows which level opened.
        assertEquals(activity.mLevels.levels.get(index).imageId, ((InLevelFragment) top()).mLevel.imageId);
    }

    @Test
    public void levelsScreenShowsProgressAndSelection() throws Exception {
        consentSeen();
        // Levels 0 and 1 are done in 68 and 125 seconds; level 2 has seven words found and 400
        // seconds spent.
        completed(0, 68);
        completed(1, 125);
        prefs().edit().putInt("progress", 2).putString("foundWords-" + uuid(2), SEVEN_FOUND)
                .putInt("elapsed-" + uuid(2), 400).commit();
        start();
        tap(R.id.play_button);

        assertTrue(top() instanceof LevelsFragment);
        // Both reached levels are done, so the next one is unlocked and becomes the selection.
        assertEquals(3, activity.mPlayer.progress);
        assertEquals(3, prefs().getInt("progress", 0));
        assertEquals(2, activity.mPlayer.selectedLevel);
        assertEquals(activity.mLevels.levels.size(), grid().getAdapter().getCount());
        View done = cell(1);
        // The count shows the 1-based number, so index 1 reads "2", and 125 seconds read as
        // minutes and seconds, 2:05.
        assertEquals("2", ((TextView) done.findViewById(R.id.count)).getText().toString());
        assertEquals("2:05", ((TextView) done.findViewById(R.id.time)).getText().toString());
        assertTrue(shows(done.findViewById(R.id.lock_image), R.drawable.icon_replay));
        assertTrue(shows(done.findViewById(R.id.borders), R.drawable.white_borders));
        // The selected unfinished level has a bold border, no lock or replay icon, and no time.
        assertTrue(shows(cell(2).findViewById(R.id.borders), R.drawable.white_borders_bold));
        assertEquals(View.INVISIBLE, cell(2).findViewById(R.id.lock_image).getVisibility());
        assertEquals(View.GONE, cell(2).findViewById(R.id.time).getVisibility());
        // Cell 3, the first level past progress, shows the lock, while cell 4 shows no lock image.
        assertTrue(shows(cell(3).findViewById(R.id.lock_image), R.drawable.image_locked));
        assertEquals(View.INVISIBLE, cell(4).findViewById(R.id.lock_image).getVisibility());
        assertNotNull(((ImageView) top().getView().findViewById(R.id.selected_image)).getDrawable());

        // Back from the finished level, with its popups closed, the grid shows it done.
        tap(R.id.play_button);
        // Play opens the selected level 2, where only word 7 is left.
        for (int i : pieces(7))
            touch(i);
        idle(3000);
        // OK on the first popup, then close on the video offer, leaves the levels screen on top.
        tap(R.id.ok_button);
        idle(500);
        tap(R.id.close);
        assertTrue(top() instanceof LevelsFragment);
        // The grid's children exist only for visible cells, so position 2 is found by subtracting
        // the first visible position; this reads the view on screen, which must have been
        // refreshed.
        View shown = grid().getChildAt(2 - grid().getFirstVisiblePosition());
        assertTrue(shows(shown.findViewById(R.id.lock_image), R.drawable.icon_replay));
        TextView time = shown.findViewById(R.id.time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The time is the level's own best-time string, now that it is finished.
        assertEquals(activity.mLevels.levels.get(2).getBestElapsedTimeString(), time.getText().toString());
        assertTrue(shows(shown.findViewById(R.id.borders), R.drawable.white_borders));
    }

    @Test
    public void unlockingALevelCostsCoinsOrOpensTheStore() {
        consentSeen();
        start();
        int coins = activity.mPlayer.coinCount;
        tap(R.id.play_button);
        // On a fresh start cell 1 is the next locked level, and tapping it opens an unlock popup.
        tapCell(1);
        assertTrue(top() instanceof OkButtonPopupFragment);
        tap(R.id.ok_button);

        assertTrue(top() instanceof LevelsFragment);
        coins -= activity.mConfig.unlock_image_cost;
        assertEquals(coins, activity.mPlayer.coinCount);
        // The top bar's coin count shows the new total as well.
        assertEquals(Integer.toString(coins), ((TextView) activity.findViewById(R.id.coin_count)).getText());
        assertEquals(2, prefs().getInt("progress", 0));

        // Not enough coins for the next one: the store opens over the popup and nothing is paid.
        activity.mPlayer.setCoin(activity.mConfig.unlock_image_cost - 1);
        // Cell 2 is now the next locked level.
        tapCell(2);
        // OK with too few coins opens the store over the popup.
        tap(R.id.ok_button);
        assertTrue(top() instanceof BuyCoinPopupFragment);
        // Coins and progress stay unchanged.
        assertEquals(activity.mConfig.unlock_image_cost - 1, activity.mPlayer.coinCount);
        assertEquals(2, activity.mPlayer.progress);
        // Closing the store returns to the unlock popup.
        tap(R.id.close);

        // Back on the popup with enough coins, its OK unlocks the level.
        activity.mPlayer.setCoin(activity.mConfig.unlock_image_cost);
        // A balance equal to the cost is enough.
        tap(R.id.ok_button);
        assertEquals(3, activity.mPlayer.progress);
    }

    @Test
    public void playOpensLevelsThroughAdsAndReplayCosts() throws Exception {
        consentSeen();
        completed(0, 68);
        // Level 0 is done and progress 7 unlocks cells up to index 6.
        prefs().edit().putInt("progress", 7).commit();
        start();
        int ads = activity.mConfig.first_image_index_with_ads;
        int coins = activity.mPlayer.coinCount;
        tap(R.id.play_button);

        tapCell(ads - 1);
        assertInLevel(ads - 1);
        // The level just before first_image_index_with_ads gives true and the one at that index
        // gives false.
        assertTrue(activity.allowsInterstitial);
        tap(R.id.back_button);
        tapCell(ads);
        assertInLevel(ads);
        assertFalse(activity.allowsInterstitial);
        tap(R.id.back_button);
        // Play on the levels screen and the selected picture both reopen the last opened level.
        tap(R.id.play_button);
        assertInLevel(ads);
        tap(R.id.back_button);
        tap(R.id.selected_image);
        assertInLevel(ads);
        tap(R.id.back_button);

        // Level 0 is finished, so its cell asks for a replay.
        tapCell(0);
        assertTrue(top() instanceof OkButtonPopupFragment);
        tap(R.id.ok_button);
        assertInLevel(0);
        // The replay charges replay_cost and starts the level with no words found.
        assertEquals(coins - activity.mConfig.replay_cost, activity.mPlayer.coinCount);
        assertEquals(0, ((InLevelFragment) top()).mLevel.getScore());
    }

    @Test
    public void zoomShowsThePictureFullScreen() {
        consentSeen();
        start();
        tap(R.id.play_button);
        tap(R.id.play_button);
        assertTrue(top() instanceof InLevelFragment);

        // Tapping the level's picture opens it full screen, and back returns to the level.
        tap(R.id.image);
        assertTrue(top() instanceof ImageFullScreenFragment);
        tap(R.id.back_button);
        assertTrue(top() instanceof InLevelFragment);
        // The top bar's zoom button shows only on the level screen and opens the same full-screen
        // view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoom).getVisibility());
        tap(R.id.zoom);
        assertTrue(top() instanceof ImageFullScreenFragment);
        tap(R.id.back_button);
        tap(R.id.back_button);
        assertTrue(top() instanceof LevelsFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoom).getVisibility());
    }

    @Test
    public void automaticScreenshotsSaveEveryLanguage() throws Exception {
        // The JVM default locale is restored in finally, so a locale set during the run can't
        // reach later tests.
        Locale locale = Locale.getDefault();
        try {
            consentSeen();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("automatic_screenshots", true);
            // The activity is built here instead of with start() so its intent can carry the
            // automatic_screenshots extra; INTERNET is granted first as start() does.
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // 110 s of looper time let the whole run finish before the files are read.
            idle(110_000);

            // Every screen in every language is expected, 8 × 5 = 40 files named
            // screen_language.png in the app's files directory.
            String[] languages = {"de-DE", "en-US", "es-ES", "fr-FR", "it-IT", "nl-NL", "pt-BR", "ru-RU"};
            String[] screens = {"levels", "inlevel_27", "inlevel_7", "inlevel_6", "inlevel_19"};
            for (String lang : languages) {
                for (String name : screens) {
                    File png = new File(activity.getFilesDir(), name + "_" + lang + ".png");
                    // Each file must start with the first four bytes of the PNG signature; copyOf
                    // pads a shorter file with zeros, so the comparison fails rather than throws.
                    assertArrayEquals(png.getName(), new byte[] {(byte) 0x89, 'P', 'N', 'G'},
                            Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
                }
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
