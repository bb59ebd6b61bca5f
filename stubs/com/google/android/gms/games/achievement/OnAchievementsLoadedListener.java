// Local stand-in for the Play Games service achievement callback (sign-in is not rebuilt): called
// with a status code (0 = loaded) and the achievements.
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
    void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
