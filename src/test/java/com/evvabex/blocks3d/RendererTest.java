/*
 * Checks that the game and tutorial renderers only draw vertex counts their attribute buffers can
 * supply, and that block meshes drop the faces a neighbouring cube covers. CheckedGles stands in
 * for GLES20. It records attribute locations per program, the size and length of each attribute
 * array, which indices are enabled and the count of every draw. On each glDrawArrays it checks
 * every bound attribute of the current program. Its state is static, so clearGl resets it before
 * each test; reset leaves locations in place. The tests build an activity, call the renderer's
 * surface callbacks and onDrawFrame directly, then read the recorded faults.
 */
package com.evvabex.blocks3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import com.evvabex.blocks3d.level.BlockDbAdapter;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererTest.CheckedGles.class)
public class RendererTest {

    /**
     * GLES20 that keeps the attribute arrays as a driver would (locations from glBindAttribLocation,
     * arrays shared by all programs) and notes every draw that reads past an array the program uses.
     */
    @Implements(GLES20.class)
    public static class CheckedGles extends ShadowGLES20 {
        /**
         * Maps each program id to its attribute names and indices, filled by glBindAttribLocation.
         * glGetAttribLocation answers -1 for an unknown program or name.
         */
        static final Map<Integer, Map<String, Integer>> locations = new HashMap<>();
        /**
         * Maps each index to {components per vertex, elements remaining in the buffer}. The
         * entries are shared by all programs, and a later pointer call on the same index replaces
         * the entry.
         */
        static final Map<Integer, int[]> arrays = new HashMap<>();
        static final Set<Integer> enabled = new HashSet<>();
        static final List<String> faults = new ArrayList<>();
        /**
         * Holds the vertex count of every draw in order. It shows that something was drawn and
         * lets the tutorial test look for one exact count.
         */
        static final List<Integer> counts = new ArrayList<>();
        static int program;

        static void reset() {
            arrays.clear();
            enabled.clear();
            faults.clear();
            counts.clear();
        }

        @Implementation
        protected static void glBindAttribLocation(int program, int index, String name) {
            locations.computeIfAbsent(program, p -> new HashMap<>()).put(name, index);
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            // Map.of() is an empty map, so a program with no bound attributes yields -1 without
            // adding an entry.
            return locations.getOrDefault(program, Map.of()).getOrDefault(name, -1);
        }

        @Implementation
        protected static void glUseProgram(int p) {
            program = p;
        }

        @Implementation
        protected static void glEnableVertexAttribArray(int index) {
            enabled.add(index);
        }

        @Implementation
        protected static void glVertexAttribPointerBounds(int index, int size, int type, boolean normalized,
                int stride, Buffer pointer, int remaining) {
            arrays.put(index, new int[] {size, remaining});
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            counts.add(count);
            // Only attributes bound through glBindAttribLocation for the current program are
            // checked. An attribute the driver placed itself is never seen here.
            for (Map.Entry<String, Integer> attribute : locations.getOrDefault(program, Map.of()).entrySet()) {
                int[] array = arrays.get(attribute.getValue());
                if (array == null || !enabled.contains(attribute.getValue())) {
                    faults.add(attribute.getKey() + " has no array");
                } else if ((first + count) * array[0] > array[1]) {
                    faults.add(attribute.getKey() + ": vertices " + first + ".." + (first + count)
                            + " need " + (first + count) * array[0] + " floats, the buffer has " + array[1]);
                }
            }
        }
    }

    @Before
    public void clearGl() {
        CheckedGles.reset();
    }

    /**
     * Writes first_time so the game screen builds its engine instead of opening the tutorial, as
     * TutorialTest shows on a first launch. It also stores the level before the bar in clevel.
     * Both values must be in the database before setup reads them.
     */
    private static ActivityController<GameActivity> startGame(int level) {
        Host.setGlEs(0x20000);
        BlockDbAdapter db = new BlockDbAdapter(RuntimeEnvironment.getApplication()).open();
        db.addValue("first_time", "1");
        db.addValue("clevel", level + "|" + Host.flags());
        db.close();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    private static void assertDrawsFitTheirBuffers() {
        // Requiring at least one draw keeps an empty fault list from passing when nothing was
        // rendered.
        assertTrue("nothing drawn", CheckedGles.counts.size() > 0);
        assertEquals(List.of(), CheckedGles.faults);
    }

    @Test
    public void gameFramesDrawWithinTheBuffersOfEveryBlock() {
        ActivityController<GameActivity> controller = startGame(1001);
        GameEngine engine = controller.get().engine;
        GameRenderer renderer = controller.get().gameRenderer;
        assertEquals(1001, engine.level);
        int n = renderer.blockCount;
        assertEquals(5, n);
        // Level 1001 has 5 blocks, so slots 0 to 10 must hold positions, colours and normals,
        // while only slots 6 to 10 must also hold hollo colours.
        for (int slot = 0; slot <= 2 * n; slot++) {
            assertNotNull("positions " + slot, renderer.mBlockPositions[slot]);
            assertNotNull("colours " + slot, renderer.mBlockColors[slot]);
            assertNotNull("normals " + slot, renderer.mBlockNormals[slot]);
            if (slot > n) {
                assertNotNull("hollo colours " + slot, renderer.mBlockHolloColors[slot]);
            }
        }

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);
        assertDrawsFitTheirBuffers();

        // After engine.miniStop, the code sets a mix of engine and renderer fields by hand and
        // draws again, so the buffer check also covers the frame drawn in that state.
        engine.miniStop();
        for (int i = 0; i < n; i++) {
            renderer.bPlaced[i] = true;
        }
        renderer.liftedIndex = 0;
        engine.liftedFromContainer = true;
        engine.moving = true;
        renderer.movingLPR = true;
        renderer.containerAnimating = true;
        // Shifts the container three steps of lContainerdiff in the negative direction.
        renderer.lContaineroffset = -3 * renderer.lContainerdiff;
        renderer.holloOn = true;
        renderer.holloI = 1;
        engine.currentHints = 2;
        renderer.onDrawFrame(null);
        assertDrawsFitTheirBuffers();
        controller.pause().stop().destroy();
    }

    @Test
    public void tutorialFrameDrawsTheFingerWithinItsBuffers() {
        Host.setGlEs(0x20000);
        ActivityController<TuteActivity> controller = Robolectric.buildActivity(TuteActivity.class).setup();
        TuteRenderer renderer = controller.get().renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.finger2 = true;
        renderer.onDrawFrame(null);
        assertDrawsFitTheirBuffers();
        // The expected count is CIRC_SEGMENTS² × 6 + 3 × CIRC_SEGMENTS × 6. For example, with 8
        // segments it is 384 + 144 = 528 vertices in a single draw.
        int side = TuteMeshData.CIRC_SEGMENTS * TuteMeshData.CIRC_SEGMENTS * 6 + 3 * TuteMeshData.CIRC_SEGMENTS * 6;
        assertTrue(CheckedGles.counts.contains(side));
        controller.pause().stop().destroy();
    }

    @Test
    public void initBlockKeepsOnlyTheFacesNoOtherCubeCovers() {
        ActivityController<GameActivity> controller = startGame(1001);
        GameEngine engine = controller.get().engine;
        GameRenderer renderer = controller.get().gameRenderer;
        float[] cube = {2, 0, 1};

        // A lone cube keeps all six faces: 72 surface vertices and 360 in all, which is 12 and 60
        // per face.
        engine.initBlock(new float[][] {cube}, 0);
        assertBlock(renderer, 72, 360);

        // Each of the six face neighbours shares one face with cube, and both cubes drop it. That
        // leaves 10 faces, giving 10 × 12 = 120 and 10 × 60 = 600. The inner loop then checks that
        // no face vertex of the first cube sits on the shared side.
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                float[] neighbour = cube.clone();
                neighbour[axis] += sign;
                engine.initBlock(new float[][] {cube, neighbour}, 0);
                assertBlock(renderer, 120, 600);
                FloatBuffer positions = renderer.mBlockPositions[0];
                FloatBuffer normals = renderer.mBlockNormals[0];
                for (int v = 0; v < renderer.faceCounts[0][0]; v++) {
                    if (normals.get(v * 3 + axis) != 0) {
                        assertTrue("face left between the cubes on axis " + axis,
                                Math.abs(positions.get(v * 3 + axis) - sign) > 0.5f);
                    }
                }
            }
        }

        // {3,1,1} meets cube only along an edge, and {2,0,3} lies two apart on z. Neither shares a
        // face, so all 12 faces stay: 144 and 720.
        engine.initBlock(new float[][] {cube, {3, 1, 1}}, 0);
        assertBlock(renderer, 144, 720);
        engine.initBlock(new float[][] {cube, {2, 0, 3}}, 0);
        assertBlock(renderer, 144, 720);
        controller.pause().stop().destroy();
    }

    /**
     * Colour buffers hold four floats per vertex and position and normal buffers hold three, so
     * each capacity is vertices × 4 or vertices × 3.
     */
    private static void assertBlock(GameRenderer renderer, int surfaceVertices, int vertices) {
        assertArrayEquals(new int[] {surfaceVertices, vertices}, renderer.faceCounts[0]);
        assertEquals(vertices * 3, renderer.mBlockPositions[0].capacity());
        assertEquals(vertices * 3, renderer.mBlockNormals[0].capacity());
        assertEquals(vertices * 4, renderer.mBlockColors[0].capacity());
        assertEquals(vertices * 4, renderer.mBlockHolloColors[0].capacity());
    }
}
