package com.telbenex.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.easy.adri.JavaHelpers;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.telbenex.game.model.Config;
import com.telbenex.game.model.LevelListModel;
import com.telbenex.game.model.Player;
import com.telbenex.game.useful.Ad;
import com.telbenex.game.useful.EasyAdri.Useful;
import com.telbenex.game.useful.billingHelpers.Billing;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eightbitlab.com.blurview.BlurView;

/**
 * The game's only activity: the top bar over a container where the screens and popups are pushed
 * on a back stack. It holds the config, the player, the levels and the services.
 */
public class MainActivity extends AppCompatActivity {
    public Config mConfig;
    public Player mPlayer;
    public LevelListModel mLevels;
    public Billing mBilling;

    public View mCoinImage;
    public TextView mCoinTextView;

    /** What a popup's OK runs; cleared when a popup closes. */
    public Runnable mOnFragmentResult;
    /** What a popup's result (true when dismissed) is handed to; cleared when a popup closes. */
    public JavaHelpers.CallBackWithArg<Boolean> mOnFragmentResultCb;

    public CallbackManager cbm;
    public AppEventsLogger fbLogger;

    /** False after an interstitial was shown, until the player finds a word. */
    public boolean allowsInterstitial = true;
    public InLevelFragment mInGameFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.zoom).setVisibility(View.INVISIBLE);
        mCoinImage = findViewById(R.id.coin_image);
        mCoinTextView = findViewById(R.id.coin_count);

        // The fake pieces mixed into every level, in the player's language.
        String draw = Useful.loadAssetString("draw/draw_" + Useful.getLocale(), this);
        String[] pieces = (draw != null ? TextUtils.split(draw, "\n") : new String[0]);

        // Player reads the config, and the levels are built last.
        mConfig = new Config(this, pieces);
        mPlayer = new Player(this);
        mLevels = new LevelListModel(this, getCurrentImages(), pieces, getSharedPreferences("unique", MODE_PRIVATE));
        mBilling = new Billing(this);

        MobileAds.initialize(this);
        Ad.init(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        cbm = CallbackManager.Factory.create();
        fbLogger = AppEventsLogger.newLogger(this);

        hideStatusBar();
        if (savedInstanceState == null)
            loadHome();

        if (getIntent().getBooleanExtra("automatic_screenshots", false)) AutomaticScreenShot.trigger(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cbm.onActivityResult(requestCode, resultCode, data);
    }

    public void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setupBlurryView(BlurView blurView, View.OnClickListener onClose) {
        setupBlurryView(blurView, onClose, true);
    }

    /**
     * Blurs the screen behind a popup. A tap on the blurred background calls onClose when
     * allowClose is set; the background takes the taps either way, so none reach the screen
     * beneath.
     */
    public void setupBlurryView(BlurView blurView, final View.OnClickListener onClose, final boolean allowClose) {
        blurView.setupWith((ViewGroup) findViewById(android.R.id.content));
        blurView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowClose && onClose != null)
                    onClose.onClick(v);
            }
        });
    }

    public void setBackLabelText(String text) {
        ((TextView) findViewById(R.id.back_label)).setText(text);
    }

    /**
     * Closes every screen and popup and shows a new home screen.
     */
    public HomeFragment loadHome() {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        HomeFragment home = HomeFragment.newInstance();
        manager.beginTransaction().replace(R.id.activity_main, home).commitNow();
        return home;
    }

    /**
     * Switches the default locale and the resources to language and country (country may be
     * empty).
     */
    public void setLocale(String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The picture list: the saved one (the last downloaded update) or the bundled one.
     */
    public JSONArray getCurrentImages() {
        String images = getSharedPreferences("unique", MODE_PRIVATE).getString("images", null);
        if (images == null)
            images = Useful.loadJSONFromAsset("config/images.json", this);
        try {
            return new JSONObject(images).getJSONArray("images");
        } catch (JSONException e) {
            Log.e("MainActivity", "Cannot read the picture list: " + e);
            return new JSONArray();
        }
    }

    /** Pays the coin store's rewarded video. */
    public void rewardUser() {
        mPlayer.pay(-mConfig.store_rewarded_video_reward,
                Useful.getLocationCenter(findViewById(R.id.activity_main)));
    }

    /**
     * Counts the words found; every ads_words_interval words an interstitial is shown.
     */
    public void registerWordFound() {
        if (--mPlayer.remainingWordsBeforeAd > 0)
            return;
        mPlayer.remainingWordsBeforeAd = mConfig.ads_words_interval;
        Ad.showInterstitial(this);
    }

    public static void trackAdjustEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }

    /**
     * Counts one more event of a series (named by t1) and sends each token whose step is reached:
     * n == -1 sends it every time, otherwise when the count equals n. Empty tokens are skipped.
     */
    public static void trackSeriesEvent(Context context, int n1, String t1, int n2, String t2,
                                        int n3, String t3, int n4, String t4, int n5, String t5) {
        SharedPreferences prefs = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        String key = "series-" + t1;
        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).apply();

        int[] steps = {n1, n2, n3, n4, n5};
        String[] tokens = {t1, t2, t3, t4, t5};
        for (int i = 0; i < steps.length; i++) {
            if (!tokens[i].isEmpty() && (steps[i] == -1 || steps[i] == count))
                trackAdjustEvent(tokens[i]);
        }
    }
}
