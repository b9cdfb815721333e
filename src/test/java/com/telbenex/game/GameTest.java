package com.telbenex.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.telbenex.game.useful.EasyAdri.Useful;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts MainActivity as Android starts the launcher activity and drives it through its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /** A level's saved words with all but the last one found. */
    protected static final String SEVEN_FOUND = "[true,true,true,true,true,true,true,false]";

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * View animations run as Android runs them, while drawn. Robolectric's own runner plays each
     * one to its end at the next idle, so the level's day-long frozen time bar jumped the clock.
     */
    @Before
    public void realViewAnimations() {
        ShadowView.setUseRealViewAnimations(true);
    }

    /** The player already continued from the consent popup on an earlier start. */
    protected static void consentSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("hasSeenGdprPopup", true).commit();
    }

    /** The game's own preferences file. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("unique", Context.MODE_PRIVATE);
    }

    protected MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    /** The bundled asset config/file as JSON. */
    protected static JSONObject bundled(String file) throws JSONException {
        return new JSONObject(Useful.loadJSONFromAsset("config/" + file, RuntimeEnvironment.getApplication()));
    }

    /** The uuid of the bundled picture at this index. */
    protected static String uuid(int index) throws JSONException {
        return bundled("images.json").getJSONArray("images").getJSONObject(index).getString("img_uuid");
    }

    /** The uuids of a picture list, in order. */
    protected static List<String> uuids(JSONArray images) throws JSONException {
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < images.length(); i++)
            uuids.add(images.getJSONObject(i).getString("img_uuid"));
        return uuids;
    }

    /** The player's coins and the top bar's count. */
    protected void assertCoins(int coins) {
        assertEquals(coins, activity.mPlayer.coinCount);
        assertEquals(Integer.toString(coins), activity.mCoinTextView.getText().toString());
    }

    /** Lets the main looper run for ms of its clock (animations, delays, posted callbacks). */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen or popup on top of the back stack. */
    protected Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** Taps the view with this id on the top screen (or on the top bar) and lets it settle. */
    protected void tap(int id) {
        View view = top().getView() != null ? top().getView().findViewById(id) : null;
        if (view == null)
            view = activity.findViewById(id);
        view.performClick();
        idle(1500);
    }

    /** The level screen that is open. */
    protected InLevelFragment level() {
        return activity.mInGameFragment;
    }

    /** The level screen's piece at this grid position. */
    protected View piece(int i) {
        return ((android.view.ViewGroup) level().mLayout.findViewById(R.id.letters)).getChildAt(i);
    }

    /** Grid positions of word w's pieces, each an enabled piece not used before. */
    protected int[] pieces(int w) {
        ArrayList<String> word = level().mLevel.getWordPieces(w);
        ArrayList<String> all = level().mLevel.pieces;
        boolean[] used = new boolean[all.size()];
        int[] at = new int[word.size()];
        for (int k = 0; k < word.size(); k++) {
            for (int i = 0; i < all.size(); i++) {
                if (!used[i] && piece(i).isEnabled() && all.get(i).equals(word.get(k))) {
                    used[i] = true;
                    at[k] = i;
                    break;
                }
            }
        }
        return at;
    }

    /** Touches the piece at this grid position as a finger does. */
    protected void touch(int i) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        piece(i).dispatchTouchEvent(down);
        down.recycle();
        idle(100);
    }

    private static SSLSocketFactory oldFactory;

    /**
     * An HTTPS server on 127.0.0.1:443, which the hosts file gives the game's servers, with a
     * certificate for their names that the client trusts until stop.
     */
    protected static HttpsServer https() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(GameTest.class.getResourceAsStream("/static.example.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return server;
    }

    protected static void stop(HttpsServer server) {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
    }
}
