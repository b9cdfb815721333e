package com.telbenex.game.useful.EasyAdri;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telbenex.game.MainActivity;
import com.telbenex.game.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper library's Useful, plus the game's own assets, network, preference and view helpers.
 */
public class Useful extends com.easy.adri.Useful {
    private static final String TAG = "Useful";

    /** The text of an asset JSON file, or null when it can't be read. */
    public static String loadJSONFromAsset(String path, Context context) {
        return loadAssetString(path, context);
    }

    /** The text of an asset, or null when it is missing. */
    public static String loadAssetString(String path, Context context) {
        try (InputStream stream = context.getAssets().open(path)) {
            return readStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    /** The JSON object served at url, or null on any failure. Blocks: call it off the main thread. */
    public static JSONObject loadJSONFromInternet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream stream = connection.getInputStream()) {
                return new JSONObject(readStream(stream));
            }
        } catch (IOException | JSONException e) {
            Log.d(TAG, "Cannot load " + url + ": " + e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static boolean assetExists(String path, Context context) {
        try (InputStream stream = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The number of files in an assets folder. */
    public static int countAsset(String folder, Context context) {
        try {
            String[] files = context.getAssets().list(folder);
            return files == null ? 0 : files.length;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The language of the current locale: "en", "fr", ... */
    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    public static void saveIntPref(Context context, String key, int value) {
        context.getSharedPreferences("unique", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /**
     * A few coins fly from one screen point to another, over everything, then go away.
     */
    public static void animateCoins(MainActivity activity, int[] from, int[] to) {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        int size = dpToPx(24, activity);

        for (int i = 0; i < 5; i++) {
            final ImageView coin = new ImageView(activity);
            coin.setImageResource(R.drawable.coin);
            root.addView(coin, new FrameLayout.LayoutParams(size, size));
            coin.setX(from[0] - origin[0] - size / 2);
            coin.setY(from[1] - origin[1] - size / 2);
            coin.animate()
                    .x(to[0] - origin[0] - size / 2)
                    .y(to[1] - origin[1] - size / 2)
                    .setStartDelay(i * 80)
                    .setDuration(600)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            root.removeView(coin);
                        }
                    });
        }
    }

    /** Saves the activity's window as a PNG file named fileName in its files folder. */
    public static void takeScreenshot(Activity activity, String fileName) {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save screenshot " + fileName + ": " + e);
        }
    }

    /** The click sound of buttons. */
    public static void click(Context context) {
        playSound(context, R.raw.menu);
    }

    public static void makeItAButton(View view, int normalColor, int pressedColor) {
        makeItAButton(view, normalColor, pressedColor, 0);
    }

    /**
     * Gives the view a rounded background in normalColor, pressedColor while pressed, with a
     * strokeColor border (0 for none).
     */
    public static void makeItAButton(View view, int normalColor, int pressedColor, int strokeColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                roundedShape(view.getContext(), pressedColor, strokeColor));
        states.addState(new int[]{}, roundedShape(view.getContext(), normalColor, strokeColor));
        view.setBackground(states);
    }

    private static GradientDrawable roundedShape(Context context, int color, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(8, context));
        shape.setColor(color);
        if (strokeColor != 0)
            shape.setStroke(dpToPx(2, context), strokeColor);
        return shape;
    }

    /** Opens the game's page in the store app, or on the store's web site without it. */
    public static void rateApp(Context context) {
        String id = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id));
            context.startActivity(intent);
        }
    }
}
