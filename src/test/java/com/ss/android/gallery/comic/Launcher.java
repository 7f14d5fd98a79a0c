package com.ss.android.gallery.comic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.gallery.comic.activity.SplashActivity;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric (the README's start command:
 * {@code mvn -q test -Dtest=Launcher}): the replacement server, the setting, the real
 * GalleryApplication, the splash handing over to the main screen; prints what the screen shows and
 * saves it as target/main-screen.png. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Starts the replacement server once for the class, and the app's requests go to it.
     */
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Test
    public void start() throws Exception {
        System.out.println("replacement server at " + server.server.getBaseUrl());
        // the host's part: a device with a mounted SD card, where the app keeps its picture cache
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("splash shown: " + splash.getClass().getSimpleName());
        // One second of main-looper time lets the splash run its delayed hand-over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Builds whichever activity the splash started, found by the class name in its intent.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        System.out.println("handed over to: " + main.getClass().getSimpleName());
        // the list loads after a short delay, then its pictures arrive from the server
        for (int i = 0; i < 100 && countTexts(main.getWindow().getDecorView()) < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Another 20 rounds (2 s of looper time) so pictures that arrive after the texts are drawn
        // too.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        System.out.println("the screen shows:");
        print(main.getWindow().getDecorView());
        ViewGroup line0 = (ViewGroup) main.findViewById(R.id.line0);
        ViewGroup line1 = (ViewGroup) main.findViewById(R.id.line1);
        System.out.println("  (recent list: " + line0.getChildCount() + " + " + line1.getChildCount()
                + " pictures in two columns)");

        View root = main.getWindow().getDecorView();
        // The NATIVE graphics mode on the class makes draw() paint real pixels. The decor view
        // must already be laid out with a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main-screen.png");
    }

    /**
     * Counts non-empty TextViews in the whole tree, hidden ones included.
     */
    private static int countTexts(View view) {
        int n = view instanceof TextView && ((TextView) view).getText().length() > 0 ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += countTexts(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
