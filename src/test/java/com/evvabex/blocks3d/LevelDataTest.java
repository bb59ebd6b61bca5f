/*
 * Loads every level through Levels and checks the shapes the game relies on: 3 to 15 blocks, each
 * non-empty and face-connected, no negative coordinate, no cell used twice across the level, the
 * whole shape connected, and no level identical to another. The tutorial level's block count and
 * two of its cells are pinned too.
 */
package com.evvabex.blocks3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {

    /**
     * Cubes share a face when they differ by exactly 1 on a single axis; with whole-number
     * coordinates a summed difference of 1 means just that.
     */
    static boolean adjacent(float[] a, float[] b) {
        float d = 0;
        for (int m = 0; m < 3; m++) {
            d += Math.abs(a[m] - b[m]);
        }
        return d == 1;
    }

    /**
     * Grows the set reached from cube 0 by repeated passes until a pass adds nothing, iterating a
     * copy because add changes the set. An empty list counts as not connected.
     */
    static boolean connected(List<float[]> cubes) {
        Set<Integer> reached = new HashSet<>(List.of(0));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (int i = 0; i < cubes.size(); i++) {
                for (int j : new ArrayList<>(reached)) {
                    if (!reached.contains(i) && adjacent(cubes.get(i), cubes.get(j))) {
                        grew = reached.add(i);
                    }
                }
            }
        }
        return reached.size() == cubes.size();
    }

    @Test
    public void everyLevelParsesAndKeepsTheGamesConstraints() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Set<String> seen = new HashSet<>();
        for (int level = 0; level < Levels.getSize(); level++) {
            float[][][] blocks = Levels.getLevelInfo(level, activity);
            assertNotNull("level " + level, blocks);
            assertTrue("block count of " + level, blocks.length >= 3 && blocks.length <= 15);
            List<float[]> all = new ArrayList<>();
            Set<String> cells = new HashSet<>();
            for (float[][] block : blocks) {
                assertTrue("empty block in " + level, block.length > 0);
                assertTrue("block of " + level + " not face-connected", connected(Arrays.asList(block)));
                for (float[] cube : block) {
                    assertTrue("negative coordinate in " + level, cube[0] >= 0 && cube[1] >= 0 && cube[2] >= 0);
                    assertTrue("cell twice in " + level, cells.add(Arrays.toString(cube)));
                    all.add(cube);
                }
            }
            assertTrue("shape of " + level + " not connected", connected(all));
            // Blocks listed in another order give another key, so only an exact repeat is caught.
            assertTrue("level " + level + " repeats another", seen.add(Arrays.deepToString(blocks)));
        }
        float[][][] tutorial = Levels.getLevelInfo(TuteEngine.TUTE_LEVEL, activity);
        assertEquals(5, tutorial.length);
        assertArrayEquals(new float[] {0, 1, 1}, tutorial[1][0], 0);
        assertArrayEquals(new float[] {1, 2, 2}, tutorial[4][0], 0);
    }
}
