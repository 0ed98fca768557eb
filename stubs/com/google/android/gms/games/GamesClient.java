// Stand-in for Play Games services' GamesClient. There is no games server here:
// each score and achievement it is sent goes to the log under the tag "GamesClient".
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

public class GamesClient {

    private static final String TAG = "GamesClient";

    public void submitScore(String leaderboardId, long score) {
        Log.i(TAG, "submitScore " + leaderboardId + " " + score);
    }

    public void unlockAchievement(String achievementId) {
        Log.i(TAG, "unlockAchievement " + achievementId);
    }

    public Intent getAllLeaderboardsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }
}
