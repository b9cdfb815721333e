/*
 * Checks the model rules the game depends on, mostly by building models directly from JSON and the
 * bundled assets. Two tests start the activity to see the config and player as it set them up.
 * Preferences are written before a model or the activity is built, since the tests check what
 * those read back: saved found words and times per picture, and the saved config. The bundled
 * images and config also serve as the expected values, so the tests do not hang on their exact
 * content.
 */
package com.telbenex.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telbenex.game.GameTest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the game rests on: word validation, the picture list merge and restore, the config
 * fallback, the coin store's product list and the player's limits.
 */
public class ModelRulesTest extends GameTest {
    /**
     * The Robolectric application, used as the Context the level list is built with.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Eight words, two of them the same "DO","G"; empty pieces are ignored when matching, and each
     * call marks at most one word found.
     */
    @Test
    public void validateWordSkipsEmptyPiecesAndMarksOnlyTheFirstUnfoundMatch() throws Exception {
        LevelModel level = new LevelModel(new String[0]);
        level.setWords(new JSONArray("[[\"\",\"CA\",\"\",\"T\"],[\"DO\",\"G\"],[\"DO\",\"G\"],"
                + "[\"A\",\"\"],[\"B\"],[\"C\"],[\"D\"],[\"E\"]]"));
        // Starts from no word found, whatever setWords set.
        Arrays.fill(level.foundWords, false);

        // "CA","X" matches no word: null, and nothing is marked.
        assertNull(level.validateWord(new ArrayList<>(Arrays.asList("CA", "X"))));
        assertFalse(Arrays.asList(level.foundWords).contains(true));
        // "CA","T" matches word 0 despite its two empty pieces.
        assertSame(level.words.get(0), level.validateWord(new ArrayList<>(Arrays.asList("CA", "T"))));
        assertSame(level.words.get(1), level.validateWord(new ArrayList<>(Arrays.asList("DO", "G"))));
        assertEquals("[true, true, false, false, false, false, false, false]",
                Arrays.toString(level.foundWords));
        // The same pieces again skip the already found word 1 and match its duplicate, word 2.
        assertSame(level.words.get(2), level.validateWord(new ArrayList<>(Arrays.asList("DO", "G"))));
        assertTrue(level.foundWords[2]);
        // "A" alone matches ["A",""], since the trailing empty piece is skipped.
        assertSame(level.words.get(3), level.validateWord(new ArrayList<>(Arrays.asList("A"))));
    }

    /**
     * updateJSON keeps the first entries of the old list and appends the update's entries that are
     * not among them, in the update's order.
     */
    @Test
    public void updateJSONKeepsReachedPicturesAndAppendsTheOthers() throws Exception {
        JSONArray images = bundled("images.json").getJSONArray("images");
        JSONArray old = new JSONArray();
        for (int i = 0; i < 4; i++)
            old.put(images.get(i));
        LevelListModel model = new LevelListModel(app(), old, new String[0], prefs());
        JSONArray update = new JSONArray().put(old.get(1)).put(new JSONObject().put("img_uuid", "new"))
                .put(old.get(3));

        // Traced: old u0..u3 with 3 keeps u0,u1,u2; the update's u1 is already kept, so "new" and
        // then u3 follow.
        List<String> u = uuids(old);
        assertEquals(Arrays.asList(u.get(0), u.get(1), u.get(2), "new", u.get(3)),
                uuids(model.updateJSON(old, update, 3)));

        // A picture that is not bundled has a place in the list but none among the levels.
        JSONArray withAbsent = new JSONArray().put(old.get(0)).put(new JSONObject().put("img_uuid", "absent"))
                .put(old.get(1)).put(old.get(2));
        model = new LevelListModel(app(), withAbsent, new String[0], prefs());
        assertEquals(Arrays.asList(u.get(0), "absent", u.get(1), u.get(2)),
                uuids(model.updateJSON(withAbsent, new JSONArray().put(old.get(1)).put(old.get(2)), 2)));
    }

    /**
     * Restores per-picture state from the "foundWords-", "elapsed-" and "lowestTimespent-"
     * preferences keyed by uuid.
     */
    @Test
    public void levelListRestoresTheSavedStateOfBundledPictures() throws Exception {
        JSONArray bundled = bundled("images.json").getJSONArray("images");
        JSONArray images = new JSONArray().put(bundled.get(0)).put(new JSONObject().put("img_uuid", "absent"))
                .put(bundled.get(1)).put(bundled.get(2));
        List<String> u = uuids(bundled);
        prefs().edit()
                .putString("foundWords-" + u.get(0), "[true,true,true,true,true,true,true,true]")
                .putInt("elapsed-" + u.get(0), 95)
                .putString("foundWords-" + u.get(1), "not json").putInt("elapsed-" + u.get(1), 12)
                .putString("foundWords-" + u.get(2), "[true,false,false,false,false,false,false,false]")
                .putInt("elapsed-" + u.get(2), 40).putInt("lowestTimespent-" + u.get(2), 30).commit();

        // The "absent" uuid gets no level, so 4 list entries give 3 levels and u1 moves up to
        // index 1.
        List<LevelModel> levels = new LevelListModel(app(), images, new String[0], prefs()).levels;
        assertEquals(3, levels.size());
        assertEquals(u.get(1), levels.get(1).imageId);
        // u0 has every word found and no saved best time, so its elapsed 95 becomes the best time
        // and is saved back.
        assertTrue(levels.get(0).isCompleted());
        assertEquals(95, levels.get(0).lowestTimespent);
        assertEquals(95, prefs().getInt("lowestTimespent-" + u.get(0), 0));
        // Unparsable found words fall back to none found, while the elapsed time of 12 is still
        // restored.
        assertEquals("[false, false, false, false, false, false, false, false]",
                Arrays.toString(levels.get(1).foundWords));
        assertEquals(12, levels.get(1).timespent);
        // u2 has one word found, so score 1; its saved best of 30 is kept though elapsed is 40.
        assertEquals(1, levels.get(2).getScore());
        assertEquals(40, levels.get(2).timespent);
        assertEquals(30, levels.get(2).lowestTimespent);
    }

    /**
     * A saved config that lacks a key is dropped as a whole: its 999 coins and empty product list
     * give way to the bundled values too, rather than being merged key by key.
     */
    @Test
    public void savedConfigMissingAKeyFallsBackToTheBundledOne() throws Exception {
        JSONObject bundled = bundled("config.json");
        JSONObject saved = new JSONObject(bundled.toString());
        saved.getJSONObject("config").put("initial_coin_count", 999)
                .remove("image_end_rewarded_video_reward");
        saved.getJSONObject("coin_store").put("products", new JSONArray());
        prefs().edit().putString("config", saved.toString()).commit();
        consentSeen();
        start();

        JSONObject values = bundled.getJSONObject("config");
        assertEquals(values.getInt("initial_coin_count"), activity.mConfig.initial_coin_count);
        // The player's coins start at the configured initial coin count.
        assertEquals(values.getInt("initial_coin_count"), activity.mPlayer.coinCount);
        assertEquals(values.getInt("image_end_rewarded_video_reward"),
                activity.mConfig.image_end_rewarded_video_reward);
        assertEquals(bundled.getJSONObject("coin_store").getJSONArray("products").length(),
                activity.mConfig.coinStore.getJSONArray("products").length());
    }

    /**
     * A product that passes every check: active, min_version 26 and details under eight keys; each
     * case below spoils one field.
     */
    private static JSONObject product(String id, int count) throws JSONException {
        JSONObject details = new JSONObject();
        for (String language : new String[]{"default", "es", "de", "ru", "it", "fr", "nl", "pt"})
            details.put(language, "coins");
        return new JSONObject().put("active", true).put("min_version", 26).put("product_id", id)
                .put("display_details", true).put("image_name", "Product-CoinPack").put("count", count)
                .put("details", details);
    }

    /**
     * Six products in, two out: the inactive one, min_version 27 and the one without "ru" details
     * are dropped, and PACK.A replaces pack.a.
     */
    @Test
    public void parseProductsDropsHiddenAndBrokenProductsAndKeepsTheLastDuplicate() throws Exception {
        JSONObject noRussian = product("no.ru", 6);
        noRussian.getJSONObject("details").remove("ru");
        JSONArray products = new JSONArray().put(product("pack.a", 1))
                .put(product("inactive", 2).put("active", false))
                .put(product("too.new", 3).put("min_version", 27))
                .put(product("pack.b", 4)).put(product("PACK.A", 5)).put(noRussian);

        ArrayList<Product> parsed = Product.parseProducts(new JSONObject().put("products", products));
        assertEquals(2, parsed.size());
        // The duplicate's survivor comes after pack.b and carries PACK.A's count 5 under the id
        // "pack.a": the ids match regardless of case and the later entry decides.
        assertEquals("pack.b", parsed.get(0).id);
        assertEquals("pack.a", parsed.get(1).id);
        assertEquals(5, parsed.get(1).count);
        // A null store gives an empty list rather than null.
        assertTrue(Product.parseProducts(null).isEmpty());
    }

    /**
     * pay refuses an amount above the balance without taking anything and accepts paying exactly
     * all coins; setProgress caps progress at 374 both in the field and in the saved "progress"
     * preference.
     */
    @Test
    public void playerRefusesDebtAndCapsProgress() {
        consentSeen();
        start();
        Player player = activity.mPlayer;
        int coins = player.coinCount;

        assertFalse(player.pay(coins + 1, new int[2]));
        assertCoins(coins);
        assertTrue(player.pay(coins, new int[2]));
        assertEquals(0, player.coinCount);

        player.setProgress(400);
        assertEquals(374, player.progress);
        assertEquals(374, prefs().getInt("progress", 0));
    }
}
