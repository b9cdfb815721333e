/*
 * Writes images instead of checking results: nothing is asserted. MainActivity is started with a
 * launcher intent under native graphics, so drawing produces real pixels, and after idling the
 * window's root view is drawn into a bitmap saved as a PNG. When the start.screenshots system
 * property is true, the same intent also sets automatic_screenshots, the wait is longer, and every
 * PNG in the app's files directory is copied out.
 */
package com.telbenex.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start command (README): MainActivity started as Android starts a launcher activity, its
 * window saved as target/start.png. With -Dstart.screenshots=true it is started the way that runs
 * AutomaticScreenShot, and the PNG files it writes are copied to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The idle below then plays view animations as they run while drawn.
        ShadowView.setUseRealViewAnimations(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Boolean.getBoolean reads a system property and is false when it is absent.
        boolean screenshots = Boolean.getBoolean("start.screenshots");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("automatic_screenshots", screenshots);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The screenshot run gets 200 s of looper time and a plain start gets 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(screenshots ? 200 : 3));

        View root = activity.getWindow().getDecorView();
        // The decor view was laid out by setup(), so its size gives the bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (screenshots) {
            // The relative path resolves against the working directory, and mkdirs creates it when
            // missing.
            File dir = new File("target/screenshots");
            dir.mkdirs();
            // Only .png files are copied, and existing copies are replaced.
            for (File png : activity.getFilesDir().listFiles((d, name) -> name.endsWith(".png"))) {
                Files.copy(png.toPath(), new File(dir, png.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
