/*
 * Wraps Robolectric shadows so tests read as user steps: moving the main looper clock, waiting on
 * a condition, finding and tapping the alert on screen, registering installed packages, and
 * reading log messages by tag. Every method is static and acts on Robolectric's state for the
 * running test, so they work only inside a Robolectric-run test.
 */
package com.teltanex.rm1;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.widget.Button;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Android's part in the tests: time passing, the dialog on screen, taps, installed apps. */
public final class Host {

    /** Lets fake time pass in 100 ms steps, and real time for the app's threads, until done holds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Real-time limit of 20 s; each pass sleeps 5 ms and moves the looper 100 ms, so a 5 s
        // delay in the app takes about 50 passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
            idle(100);
        }
    }

    /**
     * With 0 it still runs everything already due on the main looper, which is how callers flush
     * work posted by a click.
     */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The alert dialog showing, or null. */
    public static AlertDialog alert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    public static void tap(AlertDialog dialog, String text) {
        // The neutral button is never searched, and a hidden button is skipped even when its label
        // matches.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.isShown() && text.contentEquals(button.getText())) {
                button.performClick();
                idle(0);
                return;
            }
        }
        // Thrown when neither button matches, so a wrong label fails at the tap.
        throw new AssertionError("no button " + text);
    }

    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Tests use 0 for an outdated plugin and 1 for a current one.
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static List<String> log(String tag) {
        // Keeps only each entry's message, in logging order, so callers compare whole lines or use
        // contains.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
