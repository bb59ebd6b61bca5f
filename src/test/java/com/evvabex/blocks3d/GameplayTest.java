/*
 * Plays GameActivity under Robolectric by sending MotionEvents through the frame layout. open
 * writes the level, solved flags and hint counts to the database, reports OpenGL ES 2.0, builds
 * the activity and sizes the renderer's surface. touch and idle let real time pass so the app's
 * threads act between events. place scrolls the bottom bar, lifts a block onto the board, steers
 * it with one finger in the plane and a second in height, and waits for the snap. The tests then
 * read engine and renderer fields to check hints, flags, undo, navigation and restore.
 */
package com.evvabex.blocks3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvabex.blocks3d.level.BlockDbAdapter;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays puzzles on GameActivity by touch, as a player does, with the renderer's surface sized.
 */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {

    /**
     * A portrait phone-sized surface; place converts board distances to pixels against these, and
     * the bottom bar is touched at 0.9 of H.
     */
    static final int W = 480;
    static final int H = 800;
    static final long TIMEOUT = 5000;

    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameRenderer renderer;
    View frame;
    /**
     * Set on each ACTION_DOWN and reused by every later event, so moves and pointer changes belong
     * to the same gesture.
     */
    long downTime;

    void open(int level, String hints, int... solved) {
        // The rows are written before the activity is built, so GameActivity reads them at start:
        // clevel is the level, a bar, then one flag per level with '1' at each solved one.
        BlockDbAdapter db = new BlockDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.addValue("first_time", "1");
        db.addValue("clevel", level + "|" + Host.flags(solved));
        if (hints != null) {
            db.addValue("hints", hints);
        }
        db.close();
        Host.setGlEs(0x20000);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        renderer = activity.gameRenderer;
        frame = activity.findViewById(R.id.frameLayout);
        sizeSurface();
    }

    void sizeSurface() {
        // The renderer's callbacks are called directly with null GL arguments, so the engine has a
        // W by H screen before any touch arrives.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, W, H);
        idle(100);
    }

    @After
    public void close() {
        // Tests that open a second level call this themselves first.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Sleeps in real 10 ms steps, idling the main looper each time, so the app's threads get to
     * run and what they hand to the main thread is handled; the last idle catches work from the
     * final step.
     */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * xy holds one x, y pair per pointer, and pointer p gets id p, so in a two-pointer event the
     * second pair is pointer index 1.
     */
    void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int p = 0; p < count; p++) {
            props[p] = new MotionEvent.PointerProperties();
            props[p].id = p;
            props[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        frame.dispatchTouchEvent(event);
        event.recycle();
        idle(50);
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Taps the centre of the button in the top bar. As the tests use them: 0 undo, 1 redo, 2
     * reset, 3 hint, 4 next, 5 previous puzzle.
     */
    void tapButton(int button) {
        GameEngine engine = activity.engine;
        tap(engine.buttonX[button] + engine.buttonWidth / 2, engine.topBarY / 2);
    }

    /** Drags block i from the bottom bar onto its own cells of the skeleton and lets it snap. */
    void place(int i) {
        GameEngine engine = activity.engine;
        // The bar shows three blocks from lContainerIndex, so block i is on screen only while i is
        // at most lContainerIndex + 2; each right-edge tap scrolls one and must finish before the
        // next. Example: i = 4 from index 0 needs two scrolls, to index 2.
        while (i > renderer.lContainerIndex + 2) {
            final int next = renderer.lContainerIndex + 1;
            tap(W - 5, H * 0.9f);
            Host.await("bar scroll", TIMEOUT, () -> renderer.lContainerIndex == next && !renderer.containerAnimating);
        }
        // The span between the arrows holds the three slots, and x is the centre of block i's
        // slot.
        float slot = (engine.rtraingleX - engine.ltraingleX) / 3;
        float x = engine.ltraingleX + (i - renderer.lContainerIndex + 0.5f) * slot;
        float y = H * 0.9f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Slides up 8 px at a time until the engine lifts the block onto the board, failing once y
        // reaches 0.3 of the height.
        while (!renderer.bPlaced[i]) {
            assertTrue("block " + i + " lifted onto the board", y > H * 0.3f);
            y -= 8;
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        idle(60);

        // The finish position goes through the view matrix, then the inverse container view
        // matrix, before it is compared with movingL, movingP and movingR.
        float[] target = new float[4];
        float[] inverse = new float[16];
        Matrix.invertM(inverse, 0, renderer.mContainerViewMatrix, 0);
        float[] finish = {renderer.bFinishCoords[i][0], renderer.bFinishCoords[i][1], renderer.bFinishCoords[i][2], 1};
        Matrix.multiplyMV(target, 0, renderer.mViewMatrix, 0, finish, 0);
        Matrix.multiplyMV(target, 0, inverse, 0, target.clone(), 0);
        // Board units per pixel across the screen and down the area above the bar; the remaining
        // distance divided by these is the finger movement.
        float cwr = (engine.container2X - engine.container1X) / W;
        float chr = (engine.container1Z - engine.container2Z) / (H - engine.traingleY);
        x += (target[0] - renderer.movingL) / cwr;
        y += (target[2] - renderer.movingR) / chr;
        touch(MotionEvent.ACTION_MOVE, x, y);
        float px = W / 2f;
        float py = H * 0.9f;
        // A second finger, pointer index 1, goes down at the bottom centre; moving it sideways by
        // the remaining target[1] distance over cwr changes height while the first finger stays
        // still.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, px, py);
        touch(MotionEvent.ACTION_MOVE, x, y, px, py);
        touch(MotionEvent.ACTION_MOVE, x, y, px + (target[1] - renderer.movingP) / cwr, py);
        // Both fingers stay down until holloOn is set for block i; lifting them then lets the
        // block snap.
        Host.await("hollo of block " + i, TIMEOUT, () -> renderer.holloOn && renderer.holloI == i);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, px, py);
        touch(MotionEvent.ACTION_UP, x, y);
        Host.await("block " + i + " snapped to its cells", TIMEOUT, () -> near(renderer.bRealCoords[i], renderer.bFinishCoords[i]));
    }

    static boolean near(float[] a, float[] b) {
        for (int m = 0; m < 3; m++) {
            if (Math.abs(a[m] - b[m]) > 1e-3f) {
                return false;
            }
        }
        return true;
    }

    void solve() {
        // Blocks go in index order, so i never falls below lContainerIndex and the bar only
        // scrolls right.
        for (int i = 0; i < renderer.blockCount; i++) {
            place(i);
        }
    }

    boolean resultShown() {
        return activity.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE;
    }

    String hintCountText() {
        return ((TextView) activity.findViewById(R.id.hintCount)).getText().toString();
    }

    @Test
    public void solvingMarksTheLevelEarnsAHintAndNextPuzzleLoadsTheNext() {
        // The hints row holds banked hints, then a comma list whose second to fifth values become
        // hintRemaining[0..3], then per-level flags. hintRemaining[0] starts at 2; the third Easy
        // solve empties it to 0 and banks one hint.
        open(4, "0|4,2,0,0,0|" + Host.flags());
        assertEquals(4, activity.engine.level);
        solve();
        Host.await("result panel", TIMEOUT, this::resultShown);
        GameEngine engine = activity.engine;
        assertEquals('1', engine.finishedString.charAt(4));
        assertEquals(1, engine.availableHints);
        assertEquals(0, engine.hintRemaining[0]);
        assertEquals("1", hintCountText());

        // Next puzzle loads level 5 with an unplaced board and hides the result panel.
        activity.findViewById(R.id.buttonNextGame).performClick();
        idle(100);
        assertEquals(5, engine.level);
        assertFalse(resultShown());
        assertEquals(Levels.getLevelInfo(5, activity).length, renderer.blockCount);
        assertFalse(renderer.bPlaced[0]);
    }

    @Test
    public void hardMediumAndBonusSolvesEarnHintsByTheirOwnRules() {
        // No hints row: one solve of level 2000 banks a hint, so the wait is on that count rather
        // than the panel.
        open(2000, null);
        solve();
        Host.await("hint from a hard solve", TIMEOUT, () -> activity.engine.availableHints == 1);
        close();

        // Level 1000 raises hintRemaining[1] from 0 to 1 and banks nothing.
        open(1000, "0|4,0,0,0,0|" + Host.flags());
        solve();
        Host.await("result panel", TIMEOUT, this::resultShown);
        assertEquals(0, activity.engine.availableHints);
        assertEquals(1, activity.engine.hintRemaining[1]);
        close();

        // Level 4999 raises hintRemaining[3] from 7 to 8, banks nothing and hides the next button.
        open(4999, "0|4,0,0,2,7|" + Host.flags());
        solve();
        Host.await("result panel", TIMEOUT, this::resultShown);
        assertEquals('1', activity.engine.finishedString.charAt(4999));
        assertEquals(0, activity.engine.availableHints);
        assertEquals(8, activity.engine.hintRemaining[3]);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonNextGame).getVisibility());
    }

    @Test
    public void hintButtonSpendsAHintOrTellsWhyNot() {
        // Two banked hints: the first tap spends one and marks level 7 in hintString, the second
        // spends the last, the third finds the bank empty, so currentHints stops at 2.
        open(7, "2|4,1,0,0,0|" + Host.flags());
        GameEngine engine = activity.engine;
        tapButton(3);
        assertEquals(1, engine.availableHints);
        assertEquals(1, engine.currentHints);
        assertEquals('1', engine.hintString.charAt(7));
        assertEquals("1", hintCountText());
        assertEquals("The place of a block is highlighted in the puzzle space.", ShadowToast.getTextOfLatestToast());
        tapButton(3);
        tapButton(3);
        assertEquals(0, engine.availableHints);
        assertEquals(2, engine.currentHints);
        assertEquals("You don't have any hints in the bank. To earn a hint, you have to finish 3 Easy level puzzles (2 more to go).",
                ShadowToast.getTextOfLatestToast());
        close();

        // Level 8 is flagged solved in clevel, so a hint tap spends nothing and the bank stays at
        // 3.
        open(8, "3|4,0,0,0,0|" + Host.flags(), 8);
        tapButton(3);
        assertEquals(3, activity.engine.availableHints);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have already solved this puzzle."));
    }

    @Test
    public void undoRedoAndResetChangeTheBoard() {
        // Reset, undo and redo act through animation, so each check waits for the board state
        // instead of reading it right after the tap.
        open(3, null);
        place(0);
        place(1);
        tapButton(2);
        Host.await("reset", TIMEOUT, () -> !renderer.bPlaced[0] && !renderer.bPlaced[1]);
        // The first undo takes back the whole reset, putting both blocks back on their finish
        // cells.
        tapButton(0);
        Host.await("undo of the reset", TIMEOUT, () -> renderer.bPlaced[0] && renderer.bPlaced[1]);
        assertTrue(near(renderer.bRealCoords[1], renderer.bFinishCoords[1]));
        tapButton(0);
        Host.await("undo of the second block", TIMEOUT, () -> renderer.bPlaced[0] && !renderer.bPlaced[1]);
        tapButton(1);
        Host.await("redo", TIMEOUT, () -> renderer.bPlaced[1]);
        assertEquals(1, activity.engine.redoCount);
    }

    @Test
    public void previousAndNextPuzzleStayInsideThePack() {
        // 1000 opens its pack: previous keeps it, next goes to 1001 and previous returns to 1000.
        open(1000, null);
        GameEngine engine = activity.engine;
        tapButton(5);
        assertEquals(1000, engine.level);
        tapButton(4);
        assertEquals(1001, engine.level);
        tapButton(5);
        assertEquals(1000, engine.level);
        close();

        // 1999 closes the pack: next keeps it.
        open(1999, null);
        tapButton(4);
        assertEquals(1999, activity.engine.level);
        tapButton(5);
        assertEquals(1998, activity.engine.level);
    }

    @Test
    public void pauseAndResumeBringBackTheLevelBoardAndHints() {
        // Level, placed block, spent hint and counts must survive pause and resume; the surface is
        // sized again because the renderer's callbacks are only ever called by hand.
        open(12, "2|4,1,0,0,0|" + Host.flags());
        place(1);
        tapButton(3);
        float[] placed = renderer.bRealCoords[1].clone();
        controller.pause();
        controller.resume();
        sizeSurface();
        GameEngine engine = activity.engine;
        assertEquals(12, engine.level);
        assertTrue(renderer.bPlaced[1]);
        assertFalse(renderer.bPlaced[0]);
        assertArrayEquals(placed, renderer.bRealCoords[1], 1e-4f);
        assertEquals(1, engine.availableHints);
        assertEquals(1, engine.currentHints);
        assertEquals(1, engine.hintRemaining[0]);
        // A key never written reads back as 0.
        assertEquals(0L, activity.dbAdapter.getLongValue("never_stored"));
    }
}
