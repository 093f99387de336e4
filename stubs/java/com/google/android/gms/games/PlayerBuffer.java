// Stand-in for Google Play services' com.google.android.gms.games.PlayerBuffer: the players of a
// Players.loadPlayer answer.
package com.google.android.gms.games;

import java.util.ArrayList;

public final class PlayerBuffer
{
    private final ArrayList<Player> mPlayers = new ArrayList<Player>();

    PlayerBuffer(Player player)
    {
        if (player != null) mPlayers.add(player);
    }

    public int getCount()
    {
        return mPlayers.size();
    }

    public Player get(int position)
    {
        return mPlayers.get(position);
    }

    public void release()
    {
        mPlayers.clear();
    }
}
