// Stand-in for Google Play services' com.google.android.gms.games.Player: a player's id, display
// name and icon. The local Play Games service has no icons, so the icon Uri is null.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player
{
    private final String mPlayerId;
    private final String mDisplayName;

    Player(String playerId, String displayName)
    {
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getPlayerId()
    {
        return mPlayerId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public Uri getIconImageUri()
    {
        return null;
    }
}
