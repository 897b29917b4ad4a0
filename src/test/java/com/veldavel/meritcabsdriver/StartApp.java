/*
 * Launches the app from MainActivity with a main intent, follows the first screen that
 * MainActivity starts, and records that screen as text and as a picture. The texts come from
 * collectTexts, a depth-first walk over the visible views, headed by the screen's class name. The
 * same decor view is then drawn into a bitmap, and native graphics mode makes that drawing produce
 * real pixels.
 */
package com.veldavel.meritcabsdriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not one of the tests: surefire runs it only when named). The app starts
 * as the host starts it, from its launcher MainActivity, against the server stand-in; the first
 * screen it opens is written to target/start-screen.txt (its texts) and target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The launcher activity is set up only to learn which screen it starts.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent first = nextStartedActivity();
        // The started class is loaded by name so the screen can be built from that same intent.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(first.getComponent().getClassName());
        // visible() attaches and lays out the window, so the decor view has the width and height
        // used for the bitmap below.
        Activity activity = Robolectric.buildActivity(screen, first).setup().visible().get();
        idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder(screen.getSimpleName()).append('\n');
        collectTexts(root, texts);
        File target = new File("target");
        try (PrintWriter out = new PrintWriter(new File(target, "start-screen.txt"), "UTF-8")) {
            out.print(texts);
        }
        // A full-size ARGB_8888 bitmap, one pixel for each view pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(target, "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view adds its text when it has any, otherwise its hint in brackets, e.g. an empty
        // field with a hint gives [hint]; a view with neither adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            texts.append('[').append(((TextView) view).getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
