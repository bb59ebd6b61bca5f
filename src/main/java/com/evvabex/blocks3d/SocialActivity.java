/*
 * Shows the Google Play Games screen for sign-in, the scoring rubric, achievements and the
 * leaderboard, and uploads local progress once sign-in succeeds. The level database adapter exists
 * only between onResume and onPause. pushAccomplishments uses it to read the "clevel" and "hints"
 * values and turn them into a leaderboard score and a count of finished levels. It submits the
 * score and tops up the ten incremental rank achievements from that count. Sign-in state also
 * drives the sign-in button label, which onSignInSucceeded and onClickSignIn switch between "Sign
 * in" and "Sign out".
 */
package com.evvabex.blocks3d;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.evvabex.blocks3d.level.BlockDbAdapter;
import com.evvabex.blocks3d.level.Consts;

import java.util.HashMap;
import java.util.Map;

public class SocialActivity extends BaseGameActivity {
    /**
     * Opened in onResume and closed and set to null in onPause, so pushAccomplishments can read
     * from it only while the activity is resumed.
     */
    BlockDbAdapter dbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.social, menu);
        return true;
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // Update the UI to reflect the signed-in status
        // Up to three attempts; the first one that does not throw ends the loop, and failures are
        // swallowed.
        for (int counter = 0; counter < 3; counter++) {
            try {
                pushAccomplishments();
                break;
            } catch (Exception e) {}
        }
        ((Button) findViewById(R.id.button_signin)).setText("Sign out");
        Toast.makeText(this, "You just signed in to Google Play Games...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Signing out relabels the button at once. Signing in leaves the label alone until
     * onSignInSucceeded reports success.
     */
    public void onClickSignIn(View v) {
        if (isSignedIn()) {
            ((Button) findViewById(R.id.button_signin)).setText("Sign in");
            signOut();
        } else {
            beginUserInitiatedSignIn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dbAdapter = new BlockDbAdapter(this);
        dbAdapter.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dbAdapter != null) {
            dbAdapter.close();
            dbAdapter = null;
        }
    }

    /**
     * The OK handler is empty because tapping a dialog button already dismisses the dialog.
     */
    void showLocalAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onClickRubric(View v) {
        showLocalAlert(getResources().getString(R.string.score_rubric));
    }

    /**
     * Request code 1 is shared with the leaderboard screen. When signed out, an alert is shown
     * instead of opening the achievements screen.
     */
    public void onClickAchievements(View v) {
        if (isSignedIn()) {
            startActivityForResult(getGamesClient().getAchievementsIntent(), 1);
        } else {
            showAlert(getString(R.string.achievements_not_available));
        }
    }

    public void onClickLeaderboard(View v) {
        if (isSignedIn()) {
            startActivityForResult(getGamesClient().getLeaderboardIntent(getResources().getString(R.string.leaderboard)), 1);
        } else {
            showAlert(getString(R.string.leaderboard_not_available));
        }
    }

    /**
     * Parallel arrays indexed together: rank i covers finished-level counts from aMins[i] to
     * aMaxs[i], so it has aMaxs[i] - aMins[i] steps. For example, index 2 spans 100 to 500, which
     * is 400 steps. Each range starts where the previous one ends.
     */
    int aMins[] = {0, 10, 100, 500, 1000, 1500, 2000, 2500, 3000, 4000};
    int aMaxs[] = {10, 100, 500, 1000, 1500, 2000, 2500, 3000, 4000, 5000};
    int aIds[] = {R.string.achievement_recruit, R.string.achievement_corporal,
                    R.string.achievement_sergeant, R.string.achievement_lieutenant,
                    R.string.achievement_captain, R.string.achievement_major,
                    R.string.achievement_colonel, R.string.achievement_major_general,
                    R.string.achievement_general, R.string.achievement_field_marshal};

    void pushAccomplishments() {
        // Keys are the achievement ID strings read from resources, so they match what
        // getAchievementId() returns in the load callback.
        final Map<String, Integer> minMap = new HashMap<String, Integer>();
        final Map<String, Integer> maxMap = new HashMap<String, Integer>();
        for (int i = 0; i < aMins.length; i++) {
            String id = getResources().getString(aIds[i]);
            minMap.put(id, aMins[i]);
            maxMap.put(id, aMaxs[i]);
        }
        
        int score = 0;
        int achieves = 0;
        try {
            // The second pipe-separated field is a string of flags, one character per level index,
            // where '1' marks a finished level. A missing value, a missing second field or a
            // string shorter than a range end throws. The catch keeps whatever was summed before
            // the throw.
            String levelValue = dbAdapter.getValue("clevel");
            String[] levelArray = levelValue.split("\\|");
            String finishedString = levelArray[1];
            int i = 0;
            if (finishedString == null || "".equals(finishedString)) {
                score = 0;
                achieves = 0;
            } else {
                // Each finished level adds 10 (easy), 20 (medium), 30 (hard) or 5 (bonus) points,
                // while achieves counts finished levels of every tier alike. For example, 3 easy
                // and 1 hard level give a score of 60 and 4 achieves.
                for (i = Consts.EASY_START; i <= Consts.EASY_END; i++) {
                    if (finishedString.charAt(i) == '1') {
                        score += 10;
                        achieves++;
                    }
                }
                for (i = Consts.MEDIUM_START; i <= Consts.MEDIUM_END; i++) {
                    if (finishedString.charAt(i) == '1') {
                        score += 20;
                        achieves++;
                    }
                }
                for (i = Consts.HARD_START; i <= Consts.HARD_END; i++) {
                    if (finishedString.charAt(i) == '1') {
                        score += 30;
                        achieves++;
                    }
                }
                for (i = Consts.BONUS_START; i <= Consts.BONUS_END; i++) {
                    if (finishedString.charAt(i) == '1') {
                        score += 5;
                        achieves++;
                    }
                }
            }
        } catch (Exception e) {}

        try {
            // Only the first pipe field of "hints" counts. It is added to the score as is, and any
            // read or parse failure leaves the score unchanged.
            String hintsValue = dbAdapter.getValue("hints").split("\\|")[0];
            int hints = Integer.parseInt(hintsValue);
            score += hints;
        } catch (Exception e) {}

        final int finalAchieves = achieves;
        // The listener runs when the load completes, so the score submission at the end does not
        // wait for the increments.
        getGamesClient().loadAchievements(new OnAchievementsLoadedListener() {
                @Override
                public void onAchievementsLoaded(int status, AchievementBuffer buffer) {
                    // 0 means the achievements were loaded successfully
                    if (status == 0) {
                        int size = buffer.getCount();
                        for (int i = 0; i < size; i++) {
                            Achievement ach = buffer.get(i);
                            final String achievementId = ach.getAchievementId();

                            // Only known rank achievements are touched, and only once the finished
                            // count has passed that rank's lower bound.
                            if (minMap.containsKey(achievementId) && finalAchieves > minMap.get(achievementId)) {
                                // The target step count is achieves minus the rank's minimum, and
                                // the increment is whatever the current steps lack of it.
                                int toInc = finalAchieves - ach.getCurrentSteps() - minMap.get(achievementId);
                                // Clamps so steps never pass the rank's width. For sergeant (100
                                // to 500) with 120 current steps, 250 achieves gives 30, while 700
                                // achieves gives 480, which is cut to 400 - 120 = 280.
                                if ((toInc + ach.getCurrentSteps()) > (maxMap.get(achievementId) - minMap.get(achievementId))) {
                                    toInc = maxMap.get(achievementId) - minMap.get(achievementId) - ach.getCurrentSteps();
                                }
                                // A zero or negative result means the achievement already holds
                                // enough steps, so nothing is sent.
                                if (toInc > 0) {
                                    getGamesClient().incrementAchievement(achievementId, toInc);
                                }
                            }
                        }
                    }
                    // The buffer is released whatever the status.
                    buffer.close();
                }
            });

        getGamesClient().submitScore(getResources().getString(R.string.leaderboard), score);
    }
}
