/*
 * Robolectric tests that push the coin store popup or the picture share popup onto the running
 * game activity, let the main looper run, then check rows, buttons, the player's coins and saved
 * preferences. Preferences a test relies on are written before start(). The share test serves
 * "/share" from a local HTTPS server whose handler queues each posted body for the test thread. It
 * completes the Facebook share by handing onActivityResult an intent built from the request the
 * button started. Both rewards are checked to pay once: the video once per day, the share once per
 * picture.
 */
package com.telbenex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;
import com.sun.net.httpserver.HttpsServer;
import com.telbenex.game.useful.EasyAdri.FragmentUseful;
import com.telbenex.game.useful.EasyAdri.Useful;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The coin store and sharing a picture for coins.
 */
public class StoreAndShareTest extends GameTest {

    /**
     * Pushes a new coin store popup above the current screen and gives the main looper a second,
     * so its view exists before the caller reads top().
     */
    private void openStore() {
        FragmentUseful.pushFragmentOnTop(activity.getSupportFragmentManager(),
                BuyCoinPopupFragment.newInstance());
        idle(1000);
    }

    /**
     * The first list row is the daily rewarded video and the rest are the configured products; the
     * video pays store_rewarded_video_reward on the first click of the day and nothing on a
     * second.
     */
    @Test
    public void coinStoreShowsProductsUnavailableAndPaysTheDailyVideoOnce() throws Exception {
        consentSeen();
        start();
        openStore();
        assertTrue(top() instanceof BuyCoinPopupFragment);
        ListView list = top().getView().findViewById(R.id.list_view);
        int products = activity.mConfig.coinStore.getJSONArray("products").length();
        // One row more than products: 3 configured products give 4 rows, row 0 being the video.
        assertEquals(products + 1, list.getAdapter().getCount());
        for (int i = 1; i <= products; i++) {
            list.setSelection(i);
            idle(100);
            // getChildAt indexes only the visible children, so the adapter position is shifted by
            // the first visible one; position 5 with row 3 first visible is child 2.
            View cell = list.getChildAt(i - list.getFirstVisiblePosition());
            // Every product row is shown unavailable, greyed by the white overlay and without a
            // price.
            assertEquals(View.VISIBLE, cell.findViewById(R.id.white_overlay).getVisibility());
            assertEquals(View.GONE, cell.findViewById(R.id.price).getVisibility());
        }
        // Scrolling back to the top makes child 0 the video row for the clicks below.
        list.setSelection(0);
        idle(100);

        int coins = activity.mPlayer.coinCount;
        // Precondition: a video already watched today would make the first click pay nothing.
        assertFalse(activity.mPlayer.hasWatchedVideoToday());
        list.getChildAt(0).performClick();
        idle(1000);
        assertCoins(coins + activity.mConfig.store_rewarded_video_reward);
        assertTrue(activity.mPlayer.hasWatchedVideoToday());
        // Child 0 is read again after the click; it now carries the overlay, and a second click
        // must leave the count at one reward.
        View video = list.getChildAt(0);
        assertEquals(View.VISIBLE, video.findViewById(R.id.white_overlay).getVisibility());
        video.performClick();
        idle(1000);
        assertCoins(coins + activity.mConfig.store_rewarded_video_reward);
    }

    @Test
    public void coinStoreWithoutProductsShowsTheErrorSnackbar() throws Exception {
        // A copy of the bundled config with an empty product list, saved under the "config"
        // preference before start so the activity runs with no products.
        JSONObject config = new JSONObject(
                Useful.loadJSONFromAsset("config/config.json", RuntimeEnvironment.getApplication()));
        config.getJSONObject("coin_store").put("products", new JSONArray());
        prefs().edit().putString("config", config.toString()).commit();
        consentSeen();
        start();
        openStore();
        // With no products the popup shows no view; the error goes to a snackbar on the activity
        // instead.
        assertNull(top().getView());
        TextView bar = activity.findViewById(R.id.snackbar_text);
        assertNotNull(bar);
        assertTrue(bar.getText().toString().startsWith("Error getting in-app items"));
    }

    /** Waits (bounded) for the share server's answer to reach the popup on the main looper. */
    private void waitForLink(View button) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds: the sleep lets the server and request
        // threads answer, and idle lets the answer posted to the main looper run; the button gets
        // its click listener once the link has arrived.
        for (int i = 0; i < 200 && !button.hasOnClickListeners(); i++) {
            Thread.sleep(25);
            idle(10);
        }
        assertTrue(button.hasOnClickListeners());
    }

    /**
     * Opens the share popup for the picture uuid with fixed letter pieces and one word, and
     * returns its view only after the messenger button got its link, so the share request has
     * already been answered.
     */
    private View openSharePopup(String uuid) throws InterruptedException {
        ArrayList<String> letters = new ArrayList<>(Arrays.asList("ca", "t", "do", "g"));
        ArrayList<String> words = new ArrayList<>(Arrays.asList("cat"));
        FragmentUseful.pushFragmentOnTop(activity.getSupportFragmentManager(),
                FriendsHelpJokerFragment.newInstance(uuid, letters, words, 0));
        idle(500);
        View view = top().getView();
        waitForLink(view.findViewById(R.id.share_messenger));
        return view;
    }

    @Test
    public void shareOnFacebookPaysOncePerPicture() throws Exception {
        // Carries posted request bodies from the server's handler thread to the test thread; it
        // holds at most 4.
        BlockingQueue<String> posted = new ArrayBlockingQueue<>(4);
        HttpsServer server = https();
        // Records the body and answers 200 with a fixed share_url, giving the exact body length
        // before writing it.
        server.createContext("/share", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"share_url\": \"https://share.example/x\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        // The server is stopped in finally, also when an assertion fails.
        try {
            consentSeen();
            start();
            String uuid = activity.mLevels.levels.get(0).imageId;
            View view = openSharePopup(uuid);
            // poll does not wait, which works because the popup only has its link after the server
            // queued the body; the body must name the picture's uuid.
            assertEquals(uuid, new JSONObject(posted.poll()).getString("uuid"));
            // Twitter is drawn at 0.4 alpha, the same dimmed value the Facebook button shows below
            // once its reward was paid.
            assertEquals(0.4f, view.findViewById(R.id.share_twitter).getAlpha(), 0.001f);

            int coins = activity.mPlayer.coinCount;
            view.findViewById(R.id.share_facebook).performClick();
            // The Facebook click must start FacebookActivity for a result; the shadow returns the
            // next such start, or null.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(64207, request.requestCode);
            assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
            // A completed dialog with gesture "post"; the protocol version and bridge arguments
            // are copied from the request so the result answers that same call.
            Bundle results = new Bundle();
            results.putBoolean(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETE_KEY, true);
            results.putString(NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "post");
            Intent data = new Intent()
                    .putExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION,
                            request.intent.getIntExtra(NativeProtocol.EXTRA_PROTOCOL_VERSION, 0))
                    .putExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS,
                            request.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_BRIDGE_ARGS))
                    .putExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_RESULTS, results);
            // Delivered straight to the activity as a successful result, since the shadow only
            // recorded the start.
            activity.onActivityResult(request.requestCode, Activity.RESULT_OK, data);
            idle(100);
            assertCoins(coins + activity.mConfig.share_coin_reward);
            // The default true makes this fail unless the share flag for this picture was written
            // as false.
            assertFalse(prefs().getBoolean("share-" + uuid + "-0", true));
            // After another second the popup has closed itself.
            idle(1000);
            assertFalse(top() instanceof FriendsHelpJokerFragment);

            // Reopened, the popup shows Facebook dimmed; its click starts nothing and the count
            // keeps the single reward.
            View facebook = openSharePopup(uuid).findViewById(R.id.share_facebook);
            assertEquals(0.4f, facebook.getAlpha(), 0.001f);
            facebook.performClick();
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertCoins(coins + activity.mConfig.share_coin_reward);
        } finally {
            stop(server);
        }
    }
}
