/*
 * Tests the pack chooser and the level grid screen. LevelEngine and SurfaceHolderCallback come
 * from getInstance, so the tests read and drive the same objects as the running LevelActivity.
 * cellCentre rebuilds the grid layout from the engine's fields to turn a level index into touch
 * coordinates, and touch dispatches one MotionEvent to a view. The database values written before
 * setup decide which pack and level the screen opens on.
 */
package com.evvabex.blocks3d.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvabex.blocks3d.GameActivity;
import com.evvabex.blocks3d.Host;
import com.evvabex.blocks3d.LevelActivity;
import com.evvabex.blocks3d.LevelSelectActivity;
import com.evvabex.blocks3d.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelScreenTest {

    static BlockDbAdapter db() {
        return new BlockDbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Centre of the grid cell of a level of the pack, at the engine's current scroll. */
    static float[] cellCentre(LevelEngine engine, int index) {
        // Cells fill columns of six from the top, so index 7 is column 1, row 1.
        int col = index / 6;
        int row = index % 6;
        // Columns shift left by scrollX, and rows start below a band of 0.28 × rsize. For example,
        // with rsize 100, margins 10, scrollX 0 and index 7: x = 110 + 10 + 50 = 170 and y = 28 +
        // 110 + 10 + 50 = 198.
        float x = col * (engine.rsize + engine.horMargin) + engine.horMargin - engine.scrollX + engine.rsize / 2;
        float y = 0.28f * engine.rsize + row * (engine.rsize + engine.verMargin) + engine.verMargin + engine.rsize / 2;
        return new float[] {x, y};
    }

    @Test
    public void choosingAPackStoresItAndOpensTheLevelScreen() {
        // After the hard button only the first field changes, from 1 to 3. The other four fields
        // keep their values.
        db().addValue("level_switch", "1|4|5|6|7");
        LevelSelectActivity select = Robolectric.buildActivity(LevelSelectActivity.class).setup().get();
        select.findViewById(R.id.button_hard).performClick();
        assertEquals("3|4|5|6|7", select.dbAdapter.getValue("level_switch"));
        assertEquals(LevelActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelScreenShowsThePackTapOpensALevelAndDragScrolls() throws Exception {
        BlockDbAdapter db = db();
        // Current level 1005 with pack 2 selected: the screen opens on Medium level 5 and writes 5
        // into the field at index 2 of level_switch.
        db.addValue("clevel", "1005|" + Host.flags(3, 1001, 1500, 2000));
        db.addValue("level_switch", "2|0|0|0|0");
        LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
        LevelEngine engine = LevelEngine.getInstance();
        assertEquals("Medium - 2 / 1000", engine.levelString);
        assertEquals(5, engine.currentLevel);
        assertEquals("2|0|5|0|0", db.getValue("level_switch"));

        View surface = activity.findViewById(R.id.drawingSurfaceView);
        // Tapping cell 7 opens GameActivity. clevel becomes 1007 with the same solved flags, and
        // the pack's field in level_switch becomes 7.
        float[] at = cellCentre(engine, 7);
        touch(surface, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(surface, MotionEvent.ACTION_UP, at[0], at[1]);
        assertEquals(GameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1007|" + Host.flags(3, 1001, 1500, 2000), db.getValue("clevel"));
        assertEquals("2|0|7|0|0", db.getValue("level_switch"));

        // Dragging 80 pixels left in two spaced moves must scroll the grid by at least 70 and must
        // not be taken as a tap.
        float before = engine.scrollX;
        touch(surface, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(surface, MotionEvent.ACTION_MOVE, at[0] - 40, at[1]);
        Thread.sleep(200);
        touch(surface, MotionEvent.ACTION_MOVE, at[0] - 80, at[1]);
        Thread.sleep(200);
        touch(surface, MotionEvent.ACTION_UP, at[0] - 80, at[1]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue("scrolled " + (engine.scrollX - before), engine.scrollX - before >= 70);
        activity.finish();
    }

    @Test
    public void callbackDrawsTheGridWithCheckMarksOnTheSurface() throws Exception {
        BlockDbAdapter db = db();
        db.addValue("clevel", "0|" + Host.flags(0, 2, 7, 9, 14));
        db.addValue("level_switch", "1|0|0|0|0");
        // Setup fills the engine's size and layout fields that the bitmap and cellCentre read.
        Robolectric.buildActivity(LevelActivity.class).setup();
        LevelEngine engine = LevelEngine.getInstance();
        final Bitmap bitmap = Bitmap.createBitmap((int) engine.width, (int) engine.originalHeight, Bitmap.Config.ARGB_8888);
        final CountDownLatch drawn = new CountDownLatch(1);
        // The holder gives the callback a canvas on the bitmap and counts down once a frame is
        // posted, so the drawn grid can be read back.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                drawn.countDown();
            }
        };
        SurfaceHolderCallback callback = SurfaceHolderCallback.getInstance();
        callback.surfaceCreated(holder);
        // This waits up to five seconds for the first posted frame.
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        // The callback's drawing is ended and the main looper idled before any pixel is read.
        callback.surfaceDestroyed(holder);
        shadowOf(Looper.getMainLooper()).idle();

        float[] cell = cellCentre(engine, 1);
        // Cell 1 is unsolved, and the pixel 0.4 rsize above its centre must not be black, which
        // shows the cell was drawn. Cell 2 is among the solved flags 0, 2, 7, 9 and 14, so its
        // centre must be clearly green.
        assertNotEquals(Color.BLACK, bitmap.getPixel((int) cell[0], (int) (cell[1] - engine.rsize * 0.4f)));
        float[] solved = cellCentre(engine, 2);
        int mark = bitmap.getPixel((int) solved[0], (int) solved[1]);
        assertTrue("check mark green at a solved level", Color.green(mark) > Color.red(mark) + 40);
        Host.savePng(bitmap, "level-screen.png");
    }
}
