/*
 * Tests startup, the config and picture-list update, the consent popup, the menu and back
 * navigation. serve() runs a local HTTPS server that answers the two download paths with given
 * JSON, start() runs the activity, and background() waits for the download task before letting the
 * main looper apply its result. Assertions read activity.mConfig, the level list and the "unique"
 * preferences keys config, images and last_image_update. With no server running, the tests expect
 * the bundled config and picture list and nothing saved.
 */
package com.telbenex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;
import com.telbenex.game.model.Config;
import com.telbenex.game.model.LevelModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Start, config update, consent popup, menu, back navigation. */
public class StartTest extends GameTest {

    @Test
    public void startShowsTopBarAndHomeWithBundledConfigAndLevels() throws Exception {
        consentSeen();
        start();
        JSONObject bundled = bundled("config.json").getJSONObject("config");
        // Each key of the bundled "config" object is compared by reflection with the public int
        // field of the same name in Config, with the key as the failure message.
        for (String key : iterable(bundled.keys()))
            assertEquals(key, bundled.getInt(key), Config.class.getField(key).getInt(activity.mConfig));
        assertCoins(activity.mConfig.initial_coin_count);
        // The level list follows the bundled picture list in order.
        assertEquals(uuids(bundled("images.json").getJSONArray("images")), levelIds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.coin_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_label).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoom).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.back_button).getVisibility());
        assertTrue(top() instanceof HomeFragment);
        for (int id : new int[] {R.id.game_logo, R.id.play_button, R.id.menu_button})
            assertTrue(top().getView().findViewById(id).isShown());
        background();
        // background() waits for the download, so an empty key here means nothing was saved, not
        // that the download was still running.
        assertNull("offline: nothing saved", prefs().getString("config", null));
    }

    @Test
    public void updateSavesRemoteConfigAndMergedPictureList() throws Exception {
        JSONArray bundled = bundled("images.json").getJSONArray("images");
        // The remote config has last_image_update 2 and a word reward of 3.
        JSONObject config = bundled("config.json").put("last_image_update", 2);
        config.getJSONObject("config").put("word_found_reward", 3);
        // A copy of bundled picture 3 under uuid "x" is a picture the app does not bundle.
        JSONObject unbundled = new JSONObject(bundled.getJSONObject(3).toString()).put("img_uuid", "x");
        // The remote list leaves out bundled picture 0 and reverses pictures 2 and 1.
        JSONArray images = new JSONArray().put(bundled.get(2)).put(bundled.get(1)).put(unbundled);
        HttpsServer server = serve(config, new JSONObject().put("images", images));
        try {
            consentSeen();
            start();
            background();
        } finally {
            stop(server);
        }
        assertEquals(config.toString(), prefs().getString("config", null));
        assertEquals(3, activity.mConfig.word_found_reward);
        assertEquals(2, prefs().getInt("last_image_update", 0));
        List<String> b = uuids(bundled);
        // The saved list keeps bundled picture 0 first, then the remote order, including "x".
        assertEquals(Arrays.asList(b.get(0), b.get(2), b.get(1), "x"),
                uuids(new JSONObject(prefs().getString("images", null)).getJSONArray("images")));
        // The levels follow the same order without the unbundled "x".
        assertEquals(Arrays.asList(b.get(0), b.get(2), b.get(1)), levelIds());
        // The server is stopped, so this start reads only what was saved.
        start(); // offline, from what was saved
        assertEquals(3, activity.mConfig.word_found_reward);
        assertEquals(Arrays.asList(b.get(0), b.get(2), b.get(1)), levelIds());
    }

    @Test
    public void remoteConfigKeptOnlyWhenCompletePicturesOnlyWhenNewer() throws Exception {
        JSONObject config = bundled("config.json");
        int unlockCost = config.getJSONObject("config").getInt("unlock_image_cost");
        JSONObject partial = new JSONObject(config.toString());
        // The partial config lacks unlock_image_cost, and the picture list is empty.
        partial.getJSONObject("config").remove("unlock_image_cost");
        JSONObject images = new JSONObject().put("images", new JSONArray());
        consentSeen();
        HttpsServer server = serve(partial, images);
        try {
            start();
            background();
            assertNull("a config missing a key is not kept", prefs().getString("config", null));
        } finally {
            stop(server);
        }
        // With the stored last_image_update equal to the remote one, the remote list is not newer.
        prefs().edit().putInt("last_image_update", config.getInt("last_image_update")).commit();
        server = serve(config, images);
        try {
            start();
            background();
            assertEquals(config.toString(), prefs().getString("config", null));
            assertNull("not newer: no picture list", prefs().getString("images", null));
        } finally {
            stop(server);
        }
        // A saved config that is not valid JSON makes start fall back to the bundled values.
        prefs().edit().putString("config", "{").commit();
        start();
        assertEquals("broken saved config: bundled one", unlockCost, activity.mConfig.unlock_image_cost);
    }

    @Test
    public void consentPopupOnceUntilContinueAndFromMenu() {
        // Consent is not marked beforehand, so the popup is on top at start.
        start();
        assertTrue(top() instanceof ConsentPopupFragment);
        View ok = top().getView().findViewById(R.id.play_button);
        // Its continue button, which has the play_button id, stays disabled until the consent
        // toggle is tapped.
        assertFalse(ok.isEnabled());
        tap(R.id.toggle_consent);
        assertTrue(ok.isEnabled());
        tap(R.id.play_button);
        assertTrue(top() instanceof HomeFragment);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity",
                Context.MODE_PRIVATE).getBoolean("hasSeenGdprPopup", false));
        // The first activity is torn down before a second start, which must skip the popup because
        // the flag was saved.
        controller.pause().stop().destroy();
        start();
        assertTrue(top() instanceof HomeFragment);
        tap(R.id.menu_button);
        // The menu's privacy item reopens the popup.
        tap(R.id.privacy_consent);
        assertTrue(top() instanceof ConsentPopupFragment);
    }

    @Test
    public void menuSoundContactRatePurchasePrivacy() {
        consentSeen();
        start();
        tap(R.id.menu_button);
        assertTrue(top() instanceof MenuFragment);
        tap(R.id.sound_control);
        // The sound button saves sound as off and mutes the notification stream.
        assertFalse(prefs().getBoolean("sound_enabled", true));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        tap(R.id.contact_us);
        // Contact starts a chooser that wraps a mailto send intent whose body names the Android
        // version and the device.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Android version: " + Build.VERSION.RELEASE));
        assertTrue(body, body.contains("Device: " + Build.DEVICE));
        tap(R.id.rate_button);
        assertView("market://details?id=com.telbenex.game");
        tap(R.id.purchase);
        // The purchase button leaves ads on and writes no no_ad key.
        assertFalse(activity.mConfig.noAd);
        assertFalse(prefs().contains("no_ad"));
        tap(R.id.privacy_link);
        assertView("https://privacy.example");
    }

    @Test
    public void backClosesTopScreenAndLevelsReselect() {
        consentSeen();
        start();
        tap(R.id.play_button);
        assertTrue(top() instanceof LevelsFragment);
        tap(R.id.play_button);
        assertTrue(top() instanceof InLevelFragment);
        LevelModel first = activity.mLevels.levels.get(0);
        // Level 0 is marked finished with a best time of 30 seconds directly in the model, and
        // progress is set to 2.
        Arrays.fill(first.foundWords, true);
        first.setLowestTimespent(30, activity);
        activity.mPlayer.setProgress(2);
        tap(R.id.back_button);
        assertTrue(top() instanceof LevelsFragment);
        // Back returns to the levels screen with the selection moved to index 1, the next
        // unfinished level.
        assertEquals(1, activity.mPlayer.selectedLevel);
        // The system back on the levels screen goes home and hides the top bar's back button.
        activity.onBackPressed();
        idle(500);
        assertTrue(top() instanceof HomeFragment);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.back_button).getVisibility());
    }

    private void assertView(String uri) {
        // getNextStartedActivity takes a started intent off Robolectric's list, so each call
        // checks a different intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /**
     * The same iterator is returned each time, so the Iterable can be looped over only once.
     */
    private static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
        return () -> it;
    }

    private List<String> levelIds() {
        List<String> ids = new ArrayList<>();
        for (LevelModel level : activity.mLevels.levels)
            ids.add(level.imageId);
        return ids;
    }

    /** Waits for the AsyncTasks started so far (Config's download), then lets the main looper run. */
    private static void background() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task finishes only
        // after the tasks queued before it; get waits up to 10 s and then throws TimeoutException.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        // The short idle lets results posted to the main looper run.
        idle(100);
    }

    /** Serves config and images as https://static.example/ (127.0.0.1:443), trusted by the client. */
    private static HttpsServer serve(JSONObject config, JSONObject images) throws Exception {
        // Any other path gets 404 with no body.
        Map<String, String> files = Map.of("/config_android-2.3.json", config.toString(),
                "/images_android-2.3.json", images.toString());
        HttpsServer server = https();
        server.createContext("/", exchange -> {
            String file = files.get(exchange.getRequestURI().getPath());
            byte[] body = (file == null ? "" : file).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body, while a positive length
            // sends a body of exactly that many bytes.
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return server;
    }
}
