// Local stand-in for the Play Games service client (sign-in is not rebuilt): it keeps
// achievement steps and best leaderboard scores in memory and returns plain intents to show them.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamesClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    public static final String EXTRA_BEST_SCORE = "com.google.android.gms.games.BEST_SCORE";

    // The string resource names of the achievements the game declares; their values are the ids.
    private static final String[] ACHIEVEMENT_NAMES = {
            "achievement_recruit", "achievement_corporal", "achievement_sergeant",
            "achievement_lieutenant", "achievement_captain", "achievement_major",
            "achievement_colonel", "achievement_major_general", "achievement_general",
            "achievement_field_marshal"};

    // Static so the progress survives a recreated activity within the process.
    private static final Map<String, Integer> steps = new HashMap<String, Integer>();
    private static final Map<String, Long> bestScores = new HashMap<String, Long>();

    private final Context context;

    public GamesClient(Context context) {
        this.context = context;
    }

    /** Answers status 0 at once with the declared achievements and their steps so far. */
    public void loadAchievements(OnAchievementsLoadedListener listener) {
        List<Achievement> list = new ArrayList<Achievement>();
        for (String name : ACHIEVEMENT_NAMES) {
            int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (resId == 0) {
                continue;
            }
            String id = context.getResources().getString(resId);
            Integer current = steps.get(id);
            list.add(new Achievement(id, current == null ? 0 : current));
        }
        listener.onAchievementsLoaded(0, new AchievementBuffer(list));
    }

    public void incrementAchievement(String id, int numSteps) {
        Integer current = steps.get(id);
        steps.put(id, (current == null ? 0 : current) + numSteps);
    }

    /** Keeps the best (highest) score for each leaderboard. */
    public void submitScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
    }

    /** The best score submitted to this leaderboard, or 0 if none was. */
    public long getBestScore(String leaderboardId) {
        Long best = bestScores.get(leaderboardId);
        return best == null ? 0 : best;
    }

    public Intent getAchievementsIntent() {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public Intent getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
        intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        intent.putExtra(EXTRA_BEST_SCORE, getBestScore(leaderboardId));
        return intent;
    }
}
