// Stand-in for Google Play services' com.google.android.gms.games.Games: the entry points of a
// local Play Games service that keeps everything on this device (see each class).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games
{
    public static final Players Players = new Players();
    public static final Snapshots Snapshots = new Snapshots();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Events Events = new Events();
    public static final Quests Quests = new Quests();
    public static final Requests Requests = new Requests();

    private Games()
    {
    }

    /** The local player's account name; like the real call, it throws while signed out. */
    public static String getCurrentAccountName(GoogleApiClient apiClient)
    {
        if (!apiClient.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return "player@localhost";
    }
}
