/*
 * Resolves the launcher class by name from the package manager's launch intent, then builds that
 * activity with the same intent and makes it visible. It reads the decor view's labels through
 * Host.labels and renders the view into a full-size ARGB bitmap before Host.savePng writes it.
 */
package com.evvabex.blocks3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=StartApp` opens the manifest's launcher activity as a phone would,
 * prints the labels on its screen and saves a picture of it to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setGlEs(0x20000);
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next lines would then fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // visible() attaches the window so the decor view is laid out with a nonzero size.
        // createBitmap rejects a width or height of zero.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (String label : Host.labels(root)) {
            System.out.println("  [" + label + "]");
        }
        // The bitmap matches the decor view's measured size, so the whole screen fits in the
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Host.savePng(bitmap, "main-menu.png");
    }
}
