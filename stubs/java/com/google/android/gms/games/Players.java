// Stand-in for Google Play services' com.google.android.gms.games.Players, over the local Play
// Games service. There is one local player: its id is made once and kept in the app's own
// preferences file "games_local", its display name is "Player". It is the current player while
// the client is connected. Signed out, getCurrentPlayer gives a player with an empty id and no
// name, and loadPlayer answers STATUS_CLIENT_RECONNECT_REQUIRED. Any other player id is unknown
// here: loadPlayer answers STATUS_NETWORK_ERROR_NO_DATA with no players.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.security.SecureRandom;

public final class Players
{
    static final String LOCAL_PLAYER_NAME = "Player";

    Players()
    {
    }

    public Player getCurrentPlayer(GoogleApiClient apiClient)
    {
        if (!apiClient.isConnected()) return new Player("", null);
        return new Player(localPlayerId(apiClient.getContext()), LOCAL_PLAYER_NAME);
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient apiClient, String playerId)
    {
        if (!apiClient.isConnected())
            return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(
                    new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED), null));
        Player player = getCurrentPlayer(apiClient);
        if (!player.getPlayerId().equals(playerId))
            return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(
                    new Status(GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA, "Unknown player"), null));
        return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new Status(GamesStatusCodes.STATUS_OK), player));
    }

    private static synchronized String localPlayerId(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("games_local", Context.MODE_PRIVATE);
        String id = pref.getString("player_id", null);
        if (id == null)
        {
            id = "g" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
            pref.edit().putString("player_id", id).commit();
        }
        return id;
    }

    public static final class LoadPlayersResult implements Result
    {
        private final Status mStatus;
        private final PlayerBuffer mPlayers;

        LoadPlayersResult(Status status, Player player)
        {
            mStatus = status;
            mPlayers = new PlayerBuffer(player);
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }

        public PlayerBuffer getPlayers()
        {
            return mPlayers;
        }
    }
}
