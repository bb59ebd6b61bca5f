// Local stand-in for a Play Games service achievement (sign-in is not rebuilt): an id and the
// steps counted so far.
package com.google.android.gms.games.achievement;

public class Achievement {
    private final String achievementId;
    private final int currentSteps;

    public Achievement(String achievementId, int currentSteps) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }
}
