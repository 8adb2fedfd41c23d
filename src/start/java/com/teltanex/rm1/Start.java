/*
 * Drives AppMainActivity through the launcher flow in Robolectric until a MainActivity is running,
 * then saves a rendering of its window. start() owns the loop: each pass advances the main looper,
 * prints the visible texts through print(), taps the proceed button on any showing alert, and
 * swaps in a new MainActivity once the current activity has started one. print() and collect()
 * share only the lastScreen field, which suppresses repeated identical lines. StubServer must be
 * up before the first activity is built, and it is stopped after the screenshot.
 */
package com.teltanex.rm1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

/**
 * The start: plays Android's part for the launcher. With the stand-in server up, it launches
 * AppMainActivity, lets time pass, taps "continue" where a dialog asks, and starts the activity the
 * launcher starts (the game's MainActivity). It prints each screen's texts and the log lines as it
 * goes, and saves the last screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Holds the previous line built by print(), whether or not it was printed; an identical next
     * line is skipped.
     */
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        StubServer.start();
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(AppMainActivity.class).setup().visible().get();
        // Real-clock limit of two minutes (120_000 ms); passing it fails the run instead of
        // looping forever.
        long deadline = System.currentTimeMillis() + 120_000;
        // The loop ends only once activity has been replaced by a MainActivity built from a
        // started intent, so AppMainActivity must start one.
        while (!(activity instanceof MainActivity)) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("The launcher did not reach the game");
            // The 20 ms real sleep lets the app's own threads progress, while idling moves the
            // looper clock 100 ms, so posted delays such as the splash timer also advance.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            print("screen", activity.getWindow().getDecorView());
            // Checked on every pass, so a dialog that stays open is tapped again on the next pass.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                print("dialog", dialog.getWindow().getDecorView());
                // The label is read from the game's R class; Host.tap matches it against the
                // positive and negative buttons and throws if neither carries it.
                String text = activity.getString(com.tencent.tmgp.qmr1604.R.string.proceed);
                System.out.println("== tap " + text);
                Host.tap(dialog, text);
            }
            // getNextStartedActivity consumes the recorded intent, so each launch is handled once,
            // and the intent is handed to the new controller so MainActivity receives its extras.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("== start " + next.getComponent().getClassName());
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
            }
        }
        // One more second of looper time lets MainActivity run its first posted work before the
        // capture.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View screen = activity.getWindow().getDecorView();
        print("screen", screen);
        // The bitmap takes the decor view's laid-out size; drawing into it yields real pixels
        // because the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screenshot.png");
        StubServer.stop();
    }

    /**
     * Builds one line such as "== dialog: A | B" from the visible texts under root and prints it
     * only when it differs from the previous line.
     */
    private void print(String kind, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        String screen = "== " + kind + ": " + String.join(" | ", texts);
        if (!screen.equals(lastScreen))
            System.out.println(screen);
        lastScreen = screen;
    }

    /**
     * Depth-first walk in child order; an invisible or gone view ends the walk for its whole
     * subtree, and empty TextViews add nothing.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
