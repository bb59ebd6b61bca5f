/*
 * Drives the tutorial screen and the path into it from the game: moving between tips with next and
 * previous, pausing, and the finish dialog. startTutorial builds TuteActivity and calls the
 * renderer's surface callbacks directly. press sends a down and an up touch at a top-bar button,
 * and step reads the engine's tip counter, which a press changes at once. The tutor animates by
 * itself and the title follows later, so titles and dialogs are waited for with Host.await up to
 * TIMEOUT.
 */
package com.evvabex.blocks3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evvabex.blocks3d.level.BlockDbAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * This is the upper bound passed to every Host.await in this class.
     */
    static final long TIMEOUT = 10_000;

    /**
     * Entry tip-1 holds the title for tip, so tip runs from 1 to 7.
     */
    private static final String[] TITLES = {
        "Tip (1/7) - Basics", "Tip (2/7) - Scroll", "Tip (3/7) - Rotate", "Tip (4/7) - Zoom Out",
        "Tip (5/7) - Move", "Tip (6/7) - In / Out", "Tip (7/7) - Reset"};
    /**
     * These index engine.buttonX for the next and previous buttons.
     */
    private static final int NEXT = 4;
    private static final int PREVIOUS = 5;

    private static ActivityController<TuteActivity> startTutorial() {
        Host.setGlEs(0x20000);
        ActivityController<TuteActivity> controller = Robolectric.buildActivity(TuteActivity.class).setup();
        controller.get().renderer.onSurfaceCreated(null, null);
        controller.get().renderer.onSurfaceChanged(null, 480, 800);
        return controller;
    }

    private static void awaitTip(TuteActivity tute, int tip) {
        Host.await(TITLES[tip - 1], TIMEOUT, () -> TITLES[tip - 1].contentEquals(tute.titleText.getText()));
    }

    private static void press(TuteActivity tute, int button) {
        GameEngine engine = tute.tuteEngine.gameEngine;
        // The touch lands at the button's horizontal centre and halfway down the top bar.
        float x = engine.buttonX[button] + engine.buttonWidth / 2;
        float y = engine.topBarY / 2;
        View frame = tute.findViewById(R.id.frameLayout);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            frame.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static int step(TuteActivity tute) {
        return tute.tuteEngine.gameEngine.step;
    }

    private static float[] finger(TuteActivity tute) {
        return new float[] {tute.renderer.fingerX, tute.renderer.fingerY, tute.renderer.fingerZ};
    }

    /** Walks to the last tip and presses next, so the tutor itself ends with the finish dialog. */
    private static AlertDialog finishDialog(TuteActivity tute) {
        // Six presses take the tutor from tip 1 to tip 7. One more press once tip 7 shows brings
        // up the dialog.
        for (int i = 1; i < 7; i++) {
            press(tute, NEXT);
        }
        awaitTip(tute, 7);
        press(tute, NEXT);
        // The wait goes on while there is no dialog or while the latest one is not yet showing.
        Host.await("the finish dialog", TIMEOUT, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tute.getString(R.string.togame), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(tute.getString(R.string.replay), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    @Test
    public void firstGameLaunchOpensTheTutorialAndTheNextResumeStartsTheGame() {
        Host.setGlEs(0x20000);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        assertEquals(TuteActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // A first launch opens the tutorial and builds no engine, and first_time is stored as "1".
        assertNull(game.engine);
        BlockDbAdapter db = new BlockDbAdapter(RuntimeEnvironment.getApplication()).open();
        assertEquals("1", db.getValue("first_time"));
        db.close();

        // On the next resume the game path runs: the engine is built, its controller is alive,
        // content shows and no other screen opens.
        controller.pause().resume();
        assertNotNull(game.engine);
        assertTrue(game.engine.controller.isAlive());
        assertTrue(game.gameRenderer.showContent);
        assertNull(shadowOf(game).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void nextAndPreviousMoveTheTipWithinItsRangeAndTheTitleFollows() {
        ActivityController<TuteActivity> controller = startTutorial();
        TuteActivity tute = controller.get();
        awaitTip(tute, 1);
        TuteEngine.Tutor first = tute.tuteEngine.tutor;
        // Previous on tip 1 is ignored: step stays at 1 and the tutor object is not replaced.
        press(tute, PREVIOUS);
        assertEquals(1, step(tute));
        assertSame(first, tute.tuteEngine.tutor);

        for (int tip = 2; tip <= 7; tip++) {
            press(tute, NEXT);
            assertEquals(tip, step(tute));
            awaitTip(tute, tip);
        }
        // Next after tip 7 moves step to 8 and a second Next leaves it there. Two Previous presses
        // then go back to 6.
        press(tute, NEXT);
        assertEquals(8, step(tute));
        press(tute, NEXT);
        assertEquals(8, step(tute));

        press(tute, PREVIOUS);
        press(tute, PREVIOUS);
        assertEquals(6, step(tute));
        awaitTip(tute, 6);
        controller.pause().stop().destroy();
    }

    @Test
    public void pauseHoldsTheTutorUntilPlayIsPressed() throws InterruptedException {
        ActivityController<TuteActivity> controller = startTutorial();
        TuteActivity tute = controller.get();
        awaitTip(tute, 1);
        float[] rest = finger(tute);
        // The finger must first be seen moving, so the pause check below cannot pass on a finger
        // that never animated.
        Host.await("the finger to move", TIMEOUT, () -> !Arrays.equals(rest, finger(tute)));

        Button pause = tute.findViewById(R.id.pause_button);
        pause.performClick();
        assertEquals("Play", pause.getText().toString());
        // The short sleep lets a frame already in progress finish before the held position is
        // read. After a further 1.5 s with the main looper idled, the finger, step and title must
        // all be unchanged.
        Thread.sleep(200);
        float[] held = finger(tute);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(held, finger(tute), 0f);
        assertEquals(1, step(tute));
        assertEquals(TITLES[0], tute.titleText.getText().toString());

        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        // Pressing again restores the Pause label, and the tutor moves on by itself to tip 2.
        Host.await("the finger to move again", TIMEOUT, () -> !Arrays.equals(held, finger(tute)));
        awaitTip(tute, 2);
        controller.pause().stop().destroy();
    }

    @Test
    public void finishDialogGoesToTheGameOrReplaysFromTheFirstTip() {
        ActivityController<TuteActivity> controller = startTutorial();
        TuteActivity tute = controller.get();
        awaitTip(tute, 1);
        // The positive button, which goes to the game, finishes the tutorial. In the second run
        // the negative button, replay, resets step to 1 and the first title returns.
        finishDialog(tute).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tute.isFinishing());
        controller.pause().stop().destroy();

        controller = startTutorial();
        TuteActivity replayed = controller.get();
        awaitTip(replayed, 1);
        finishDialog(replayed).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, step(replayed));
        awaitTip(replayed, 1);
        controller.pause().stop().destroy();
    }
}
