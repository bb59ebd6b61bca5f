/*
 * Tests the Play Games screen: sign-in pushing stored progress as a leaderboard score and
 * achievement steps, the dialogs shown while signed out, the scoring rubric dialog and the
 * toggling label of the sign-in button. setUp signs out and caches the games client, the
 * leaderboard id and three achievement ids. store writes solved levels and hints through
 * BlockDbAdapter, and steps reads every achievement's current steps through the client. Sign-in
 * uses whatever is stored when it is clicked, so store must run before the click it should affect.
 */
package com.evvabex.blocks3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.evvabex.blocks3d.level.BlockDbAdapter;
import com.google.android.gms.games.GamesClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {

    private SocialActivity activity;
    private GamesClient client;
    private String board;
    private String recruit;
    private String corporal;
    private String sergeant;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SocialActivity.class).setup().get();
        // Signing out first makes each test start from the signed-out state.
        activity.signOut();
        client = activity.getGamesClient();
        board = activity.getString(R.string.leaderboard);
        recruit = activity.getString(R.string.achievement_recruit);
        corporal = activity.getString(R.string.achievement_corporal);
        sergeant = activity.getString(R.string.achievement_sergeant);
    }

    @Test
    public void signInPushesScoreAndTopsUpRankSteps() {
        // Taken in order, these twelve levels split as the existing score comment counts them:
        // eight easy, one medium, one hard and two bonus.
        store(0, 1, 2, 3, 4, 5, 500, 999, 1999, 2000, 3000, 4999);
        Map<String, Integer> before = steps();
        // The client may already hold a higher best score, so every expected score takes the
        // larger of the two.
        long bestBefore = client.getBestScore(board);

        click(R.id.button_signin);

        // 8 easy * 10 + 1 medium * 20 + 1 hard * 30 + 2 bonus * 5 + 7 hints
        assertEquals(Math.max(bestBefore, 147L), client.getBestScore(board));
        Map<String, Integer> after = steps();
        // Steps are only topped up, never lowered, so each expectation is the larger of the
        // earlier steps and the target.
        assertEquals(Math.max(before.get(recruit), 10), (int) after.get(recruit));
        assertEquals(Math.max(before.get(corporal), 2), (int) after.get(corporal));
        // Sergeant steps stay where they were before either push.
        assertEquals(before.get(sergeant), after.get(sergeant));

        // Adding 6, 7 and 8 makes eleven easy levels: 11 × 10 + 20 + 30 + 10 + 7 = 177. The button
        // toggles, so the first click signs out and the second signs in again and pushes the new
        // values.
        store(0, 1, 2, 3, 4, 5, 6, 7, 8, 500, 999, 1999, 2000, 3000, 4999);
        click(R.id.button_signin);
        click(R.id.button_signin);

        assertEquals(Math.max(bestBefore, 177L), client.getBestScore(board));
        Map<String, Integer> again = steps();
        assertEquals(after.get(recruit), again.get(recruit));
        assertEquals(Math.max(after.get(corporal), 5), (int) again.get(corporal));
        assertEquals(before.get(sergeant), again.get(sergeant));
    }

    @Test
    public void achievementsAndLeaderboardNeedSignIn() {
        click(R.id.button_achievements);
        assertEquals(activity.getString(R.string.achievements_not_available), latestAlertMessage());
        click(R.id.button_leaderboard);
        assertEquals(activity.getString(R.string.leaderboard_not_available), latestAlertMessage());
        // While signed out, neither button starts an activity for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        click(R.id.button_signin);
        // The dialog is kept so the last assertion can show that the signed-in buttons open no
        // further dialog.
        AlertDialog lastAlert = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.button_achievements);
        IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GamesClient.ACTION_SHOW_ACHIEVEMENTS, achievements.intent.getAction());

        click(R.id.button_leaderboard);
        Intent leaderboard = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GamesClient.ACTION_SHOW_LEADERBOARD, leaderboard.getAction());
        assertEquals(board, leaderboard.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
        // The best-score extra must equal the client's stored best, with -1 standing for a missing
        // extra.
        assertEquals(client.getBestScore(board), leaderboard.getLongExtra(GamesClient.EXTRA_BEST_SCORE, -1));
        assertSame(lastAlert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rubricShowsScoringRules() {
        click(R.id.button_rubric);
        assertEquals(activity.getString(R.string.score_rubric), latestAlertMessage());
    }

    @Test
    public void signInButtonTogglesSignedInState() {
        View root = activity.getWindow().getDecorView();
        View button = activity.findViewById(R.id.button_signin);
        assertSame(button, Host.find(root, "Sign in"));

        button.performClick();
        assertTrue(activity.isSignedIn());
        assertSame(button, Host.find(root, "Sign out"));
        assertEquals("You just signed in to Google Play Games...", ShadowToast.getTextOfLatestToast());

        button.performClick();
        assertFalse(activity.isSignedIn());
        assertSame(button, Host.find(root, "Sign in"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static String latestAlertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Overwrites clevel with a current level of 12 and the solved flags, and writes a hints record
     * whose first field, 7, is the hint count in the score.
     */
    private void store(int... solved) {
        BlockDbAdapter db = new BlockDbAdapter(activity).open();
        db.addValue("clevel", "12|" + Host.flags(solved));
        db.addValue("hints", "7|4,0,0,0,0|" + Host.flags());
        db.close();
    }

    private Map<String, Integer> steps() {
        Map<String, Integer> out = new HashMap<>();
        // The map is returned right after this call, so this relies on the client having run the
        // callback by then.
        client.loadAchievements((status, buffer) -> {
            for (int i = 0; i < buffer.getCount(); i++) {
                out.put(buffer.get(i).getAchievementId(), buffer.get(i).getCurrentSteps());
            }
        });
        return out;
    }
}
