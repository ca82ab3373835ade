package com.talvilor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvilor.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host here, with a simulated band nearby: Android's launch
 * of the launcher activity, which lands on the main screen. Prints the texts on that screen and
 * writes a picture of it. Not a test: run it with `mvn -B -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // runClasses runs the @Test method under RobolectricTestRunner, so main gets the same
        // simulated Android environment a test would.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 1 when start failed, so a script can tell a broken launch from a good
        // one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // nearby also resets the holder and bus singletons, which must happen before any activity
        // exists, or the app would keep an old Bluetooth client.
        Bands.nearby("C0:FF:EE:00:00:01", "Talvi");
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest's launch intent, so a change of launcher activity
        // needs no change here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Robolectric only records the intent the launcher started; nothing runs it, so the next
        // screen is built by hand from that intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Runs the main looper for pending work and fails after ten seconds unless the screen
        // built is MainActivity.
        Bands.waitFor(() -> main instanceof MainActivity);
        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen: " + main.getClass().getSimpleName());
        printTexts(screen);
        // The path can be set with the system property "picture".
        writePicture(screen, System.getProperty("picture", "target/main-screen.png"));
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped with all its children, so only visible text is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePicture(View screen, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A view with zero width or height makes createBitmap throw IllegalArgumentException,
            // which the catch below turns into a message.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Picture: " + path);
        } catch (IOException | RuntimeException | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
