/*
 * Boots the app outside the test suite the way a device does, then reports what the first screen
 * shows. It sets up Firebase's init provider, starts whatever activity the manifest lists as
 * launcher, and lets the main looper settle. Then it walks the window's view tree to print visible
 * texts, and renders the decor view into a PNG under target/.
 */
package com.zaltatra.mishomote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as a device does: FirebaseInitProvider at process start, then the manifest's
 * launcher activity. Prints the texts on the screen and writes its picture to target/start.png.
 * Run by the README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Registered by hand before any activity starts, so Firebase is initialised when the
        // launcher activity first uses it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zaltatra.mishomote.firebaseinitprovider");
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is read from the package manager rather than named.
        // getLaunchIntentForPackage returns null when the manifest has no launcher, and the next
        // line would then throw.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible. Idling afterwards
        // runs what those callbacks posted, so the printed screen is the settled one.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + launcherClass.getName() + ":");
        printTexts(screen);
        // Sized to the laid-out decor view. A zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view returns before recursing, so nothing inside a hidden group is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            // Edit fields print their hint in brackets and then their text, even when the text is
            // empty. Other TextViews print only when they have text.
            System.out.println("  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
