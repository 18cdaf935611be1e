/*
 * Walks the app from its launcher intent. Each step builds the named activity through its
 * lifecycle, runs posted work, prints its visible texts and saves a rendering of its window, then
 * follows the next activity that screen started. The walk stops after four screens or when a
 * screen starts nothing. Native graphics mode is what lets draw produce real pixels for the PNG
 * files.
 */
package com.torrovel.sharefav;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host's part only. Starts the launcher activity as Android does, then each
 * activity that a screen starts, a few deep; prints each screen's name and visible texts and writes
 * a PNG of it under target/launch/. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pww.androidconnect", StartActivity.class.getName());
        File dir = new File("target/launch");
        dir.mkdirs();
        // depth caps the chain at four screens, and intent becomes null when the last screen
        // started no activity.
        for (int depth = 0; intent != null && depth < 4; depth++) {
            // The class comes from the intent's component, so each screen after the first is
            // whichever one the previous screen asked for.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("== " + type.getSimpleName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // A view that was never laid out has a width or height of 0, which createBitmap
            // rejects, so each side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Files are named by depth and class, for example 0-StartActivity.png, so a new run
            // overwrites the files of the previous one.
            try (FileOutputStream out = new FileOutputStream(new File(dir, depth + "-" + type.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
