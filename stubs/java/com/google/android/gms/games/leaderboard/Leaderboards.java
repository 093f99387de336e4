// Stand-in for Google Play services' com.google.android.gms.games.leaderboard.Leaderboards.
// Scores submitted while the client is connected are kept in memory, the best (highest) per
// leaderboard, and getScore lets the host see them; signed out, a score is dropped. The
// leaderboard screen is a plain Intent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class Leaderboards
{
    private final HashMap<String, Long> mScores = new HashMap<String, Long>();

    public synchronized void submitScore(GoogleApiClient apiClient, String leaderboardId, long score)
    {
        if (!apiClient.isConnected()) return;
        Long best = mScores.get(leaderboardId);
        if (best == null || best < score) mScores.put(leaderboardId, score);
    }

    public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId)
    {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
    }

    /** For the host: the best score submitted to the leaderboard, or -1 when none was. */
    public synchronized long getScore(String leaderboardId)
    {
        Long best = mScores.get(leaderboardId);
        return best == null ? -1 : best;
    }
}
