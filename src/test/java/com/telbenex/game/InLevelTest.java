/*
 * Drives the level screen through its real views after open(), which marks the consent popup as
 * seen, starts the activity and taps Play twice to reach the selected level. Pieces are found with
 * pieces(), pressed with touch(), and results are read back from the word text view, the coin
 * count, the level model and the "unique" preferences keys foundWords-, elapsed- and
 * lowestTimespent- followed by the picture's uuid. Saved state is written before open() so the
 * activity loads it at start. The looper clock is moved with idle() so animations, delays, elapsed
 * time and tooltips advance.
 */
package com.telbenex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telbenex.game.model.Config;
import com.telbenex.game.model.LevelModel.LetterStatus;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;

/**
 * Played on the level screen's real views: finding words, finishing a level, the
 * letter joker, the rewarded hint and the tooltips. The game's classes are instrumented so that
 * their System.currentTimeMillis (the time spent, the time bonus) follows the looper's clock.
 */
@org.robolectric.annotation.Config(instrumentedPackages = "com.telbenex.game")
public class InLevelTest extends GameTest {
    /**
     * BuyCoinPopupFragment.isStoreOpen is static, so it is reset after every test; a test that
     * opens the store, such as letterJoker, would otherwise carry the value into the next test.
     */
    @After
    public void closeStore() {
        BuyCoinPopupFragment.isStoreOpen = false;
    }

    /** Opens the selected level as the player does: Play on the home screen, then on the levels one. */
    InLevelFragment open() {
        // Without the saved consent flag the consent popup is on top at start, and its continue
        // button shares the play_button id, so the first tap would land on it.
        consentSeen();
        start();
        // The first tap is on the home screen, which opens the levels screen; the second opens the
        // selected level, the first one on a fresh start.
        tap(R.id.play_button);
        tap(R.id.play_button);
        return activity.mInGameFragment;
    }

    /**
     * Each selected piece is followed by a dash, so one piece "ab" reads "ab-" and an empty
     * selection reads "".
     */
    String text() {
        return ((TextView) level().mLayout.findViewById(R.id.wordTextView)).getText().toString();
    }

    /**
     * Searches the whole activity, so it also reaches views of the top bar such as back_label.
     */
    String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void findWords() {
        InLevelFragment f = open();
        String uuid = f.mLevel.imageId;
        // The top bar names the open picture by its 1-based number, so the first level shows image
        // number 1.
        assertEquals(activity.getString(R.string.image_number, 1), label(R.id.back_label));
        // Positions are taken before any touch, while every piece is still enabled.
        int[] word = pieces(0);
        touch(word[0]);
        assertEquals(f.mLevel.pieces.get(word[0]) + "-", text());
        // Clear empties the selection that one touch started.
        tap(R.id.clear);
        assertEquals("", text());

        // Touching every piece of word 0 in order finds it.
        for (int i : word)
            touch(i);
        // The 3 s idle lets the found-word animation and reward finish; with an initial count of
        // 50 and a reward of 2 the player then holds 52 coins.
        idle(3000);
        Config c = activity.mConfig;
        assertCoins(c.initial_coin_count + c.word_found_reward);
        // Pieces of a found word are disabled, so they can't be picked for another word.
        for (int i : word)
            assertFalse(piece(i).isEnabled());
        View circle = f.mLayout.findViewById(R.id.word2).findViewById(R.id.textView);
        assertEquals(Color.WHITE, ((TextView) circle).getCurrentTextColor());
        // One flag per word, eight words, and only word 0 is saved as found.
        assertEquals("[true,false,false,false,false,false,false,false]",
                prefs().getString("foundWords-" + uuid, null));

        // The game's clock follows the looper, so 10 s of idle become at least 10 seconds of
        // elapsed time, saved when the player leaves.
        idle(10000);
        tap(R.id.back_button);
        assertTrue(prefs().getInt("elapsed-" + uuid, 0) >= 10);
    }

    /** A wrong piece shows the dash and finds nothing; a second tap deselects it. */
    @Test
    public void wrongPieceKeepsWordUnfound() {
        InLevelFragment f = open();
        int[] word = pieces(0);
        // The first piece of word 1 does not continue word 0.
        int wrong = pieces(1)[0];
        touch(word[0]);
        touch(wrong);
        ArrayList<String> p = f.mLevel.pieces;
        // A wrong piece is still added to the selection, with its own dash.
        assertEquals(p.get(word[0]) + "-" + p.get(wrong) + "-", text());
        assertEquals(0, f.mLevel.getScore());
        // Touching a selected piece again removes it, leaving only the first piece.
        touch(wrong);
        assertEquals(p.get(word[0]) + "-", text());
        // After the wrong piece is gone the rest of word 0 still completes it, so the score
        // becomes 1.
        for (int k = 1; k < word.length; k++)
            touch(word[k]);
        assertEquals(1, f.mLevel.getScore());
    }

    /** Opens the first level with seven words found, plays 3 s and finds the eighth; its uuid. */
    private String findTheLastWord() throws Exception {
        // Seven words are saved as found before open(), so only word 7 is left; the 3 s idle gives
        // the level a positive time spent.
        String uuid = uuid(0);
        prefs().edit().putString("foundWords-" + uuid, SEVEN_FOUND).commit();
        open();
        idle(3000);
        for (int i : pieces(7))
            touch(i);
        return uuid;
    }

    @Test
    public void finishLevel() throws Exception {
        String uuid = findTheLastWord();
        // The idle lets the last word's display end and the first end-of-level popup open.
        idle(3000);
        Config c = activity.mConfig;
        assertTrue(prefs().getInt("lowestTimespent-" + uuid, 0) > 0);
        assertEquals(2, activity.mPlayer.progress);
        // The time bonus popup shows its reward as a negative cost, so a bonus of 5 reads -5.
        assertEquals(-c.time_bonus_reward, ((OkButtonPopupFragment) top()).mCost);

        // The popups then follow in order: the time bonus, one with cost 0, and the video offer,
        // whose OK pays the video reward and returns to the levels screen.
        tap(R.id.ok_button);
        idle(500);
        assertEquals(0, ((OkButtonPopupFragment) top()).mCost);
        tap(R.id.ok_button);
        assertEquals(-c.image_end_rewarded_video_reward, ((OkButtonPopupFragment) top()).mCost);
        tap(R.id.ok_button);
        assertTrue(top() instanceof LevelsFragment);
        assertNull(activity.mInGameFragment);
        // The player's total is the initial count plus one word, the time bonus and the video
        // reward.
        assertCoins(c.initial_coin_count + c.word_found_reward + c.time_bonus_reward
                + c.image_end_rewarded_video_reward);
    }

    /** Past the timeout there is no time bonus; closing the video offer closes the level unpaid. */
    @Test
    public void lateFinishAndDismissedOffer() throws Exception {
        String uuid = uuid(0);
        // 400 seconds already spent puts this finish past the bonus timeout, as the zero-cost
        // first popup shows.
        prefs().edit().putString("foundWords-" + uuid, SEVEN_FOUND)
                .putInt("elapsed-" + uuid, 400).commit();
        open();
        for (int i : pieces(7))
            touch(i);
        idle(3000);
        assertEquals(0, ((OkButtonPopupFragment) top()).mCost);
        tap(R.id.ok_button);
        idle(500);
        // Closing the video offer instead of pressing OK returns to the levels screen without its
        // reward.
        tap(R.id.close);
        assertTrue(top() instanceof LevelsFragment);
        Config c = activity.mConfig;
        assertCoins(c.initial_coin_count + c.word_found_reward);
    }

    /** Leaving while the last word is being shown still records the finished level's time. */
    @Test
    public void leaveRightAfterTheLastWord() throws Exception {
        String uuid = findTheLastWord();
        // The back button is clicked right after the last touch, which idled only 100 ms, so the
        // level closes while the last word is still shown.
        activity.findViewById(R.id.back_button).performClick();
        idle(3000);
        assertTrue(top() instanceof LevelsFragment);
        assertTrue(prefs().getInt("lowestTimespent-" + uuid, 0) > 0);
    }

    @Test
    public void letterJoker() {
        InLevelFragment f = open();
        ArrayList<String> word = f.mLevel.getWordPieces(0);
        int coins = activity.mPlayer.coinCount;
        // The first use shows an explaining popup; its OK gives word 0's first piece for free.
        tap(R.id.joker_letter);
        assertTrue(top() instanceof OkButtonPopupFragment);
        tap(R.id.ok_button);
        assertSame(f, top());
        assertEquals(word.get(0) + "-", text());
        assertCoins(coins);
        // The flag goes to the activity's own preferences file, not to "unique".
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("sawLetterJokerPopup", false));

        // Once the popup has been seen, the joker adds the next piece straight away and charges
        // bonus_part_cost.
        tap(R.id.joker_letter);
        assertEquals(word.get(0) + "-" + word.get(1) + "-", text());
        assertCoins(coins - activity.mConfig.bonus_part_cost);

        // One coin short of the cost opens the store instead of using the joker.
        activity.mPlayer.setCoin(activity.mConfig.bonus_part_cost - 1);
        tap(R.id.joker_letter);
        assertTrue(top() instanceof BuyCoinPopupFragment);
    }

    /** The joker clears a selection that leads to no word and gives the first piece again. */
    @Test
    public void jokerClearsDeadEndSelection() {
        InLevelFragment f = open();
        // With the popup marked as seen, the joker tap acts at once.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("sawLetterJokerPopup", true).commit();
        // Word 0's second piece alone is the dead-end selection.
        touch(pieces(0)[1]);
        tap(R.id.joker_letter);
        assertEquals(f.mLevel.getWordPieces(0).get(0) + "-", text());
    }

    @Test
    public void rewardedHint() {
        open();
        tap(R.id.back_button);
        // On the levels screen Play reopens the selected level.
        tap(R.id.play_button); // a second visit still offers the hint
        InLevelFragment f = level();
        int coins = activity.mPlayer.coinCount;
        tap(R.id.joker_friends);
        // The first popup offers the rewarded hint; its OK leads to a second popup announcing the
        // free letter.
        assertEquals(activity.getString(R.string.reward_hint), ((OkButtonPopupFragment) top()).mDescription);
        tap(R.id.ok_button);
        assertEquals(activity.getString(R.string.free_letter), ((OkButtonPopupFragment) top()).mDescription);
        tap(R.id.ok_button);
        assertSame(f, top());
        // Its OK returns to the level with word 0's first piece selected and no coins spent.
        assertEquals(f.mLevel.getWordPieces(0).get(0) + "-", text());
        assertCoins(coins);
        String key = "hint" + f.mLevel.imageId;
        // The hint count for this picture is kept in the activity's preferences.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getInt(key, 0) >= 2);
        // After use the joker button's background is dimmed to alpha 140 of 255.
        assertEquals(140, f.jokerFriends.getBackground().getAlpha());

        // A second tap opens no popup, so the level stays on top.
        tap(R.id.joker_friends);
        assertSame(f, top());
    }

    @Test
    public void tooltips() {
        // Saved progress 2 unlocks the second level, which the test opens later.
        prefs().edit().putInt("progress", 2).commit();
        InLevelFragment f = open();
        // After 8 s the tooltip is attached to the level layout and the first piece of word 0 is
        // highlighted as the hint.
        idle(8000);
        assertSame(f.mLayout, f.toolTip.getParent());
        int hinted = pieces(0)[0];
        assertEquals(LetterStatus.HIGHLIGHTED, f.mLevel.piecesStatus.get(hinted));
        // After 100 s the tooltip is gone and its shown counter reaches 3.
        idle(100000);
        assertNull(f.toolTip);
        assertEquals(3, prefs().getInt("tooltipHintShown", 0));

        tap(R.id.back_button);
        GridView grid = top().getView().findViewById(R.id.grid_levels);
        // Clicking the second grid cell opens the level at index 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(1500);
        InLevelFragment second = level();
        assertEquals(1, second.mLevel.mIndex);
        idle(8000);
        // On this level the tooltip explains the letter joker instead of hinting a piece.
        assertEquals(activity.getString(R.string.joker_bonus_part_info_message),
                ((TextView) second.toolTip.findViewById(R.id.text_view)).getText().toString());
        idle(30000);
        assertNull(second.toolTip);
        // After 30 s it is gone, counted once.
        assertEquals(1, prefs().getInt("jokerShown", 0));
    }
}
