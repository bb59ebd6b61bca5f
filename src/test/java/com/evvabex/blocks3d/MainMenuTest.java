/*
 * Robolectric checks of the main menu, the About screen and the graphics-check dialog. click finds
 * a view by its visible label, clicks it and hands back the intent the activity started, so each
 * test reads as a list of labels and expected targets. The last test lowers the reported GL ES
 * level before building the game and tutorial screens, and expects a dialog where a started
 * activity would otherwise be.
 */
package com.evvabex.blocks3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Robolectric removes the returned intent from its queue, so each later click sees only its
     * own intent. If the click started nothing the result is null, and the caller's getComponent
     * then fails.
     */
    private static Intent click(Activity activity, String label) {
        View button = Host.find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachMenuButtonOpensItsScreen() {
        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LevelSelectActivity.class.getName(), click(menu, "Play").getComponent().getClassName());
        assertEquals(TuteActivity.class.getName(), click(menu, "Help").getComponent().getClassName());
        assertEquals(SocialActivity.class.getName(), click(menu, "Play Games").getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click(menu, "About").getComponent().getClassName());
    }

    @Test
    public void aboutLinksOpenStorePagesAndSkipCloses() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String[] labels = {"Bricks puzzle game", "Stick drawing app", "3D board game"};
        String[] apps = {"com.blogger.android.meda.coloredbricks", "com.androidmedaapps.stickarts", "com.evvabex.carrom3d"};
        for (int i = 0; i < labels.length; i++) {
            Intent intent = click(about, labels[i]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Each expected URI is the store details URL built from the matching entry of apps, so
            // labels and apps must stay in the same order.
            assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + apps[i]), intent.getData());
        }
        click(about, "Skip");
        assertTrue(about.isFinishing());
    }

    @Test
    public void withoutGlEs2TheGameAndTutorialShowTheGraphicsError() {
        // Per the test name, this level lacks GL ES 2. It stays set for both screens in the loop.
        Host.setGlEs(0x10000);
        for (Class<? extends Activity> screen : new Class[] {GameActivity.class, TuteActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(screen.getSimpleName(), dialog);
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                    .startsWith("Unable to load the graphics"));
            assertEquals(activity.getString(R.string.close), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            // Clearing the latest dialog keeps the second screen from passing on the dialog shown
            // by the first.
            ShadowAlertDialog.reset();
        }
    }
}
