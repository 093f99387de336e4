// Stand-in for Google Play services' com.google.android.gms.games.GamesStatusCodes: the status
// codes the local Play Games service answers with.
package com.google.android.gms.games;

public final class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_INTERNAL_ERROR = 1;
    // the client is not connected (the player is signed out)
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    // no data could be had: the local service knows no player but the local one
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    private GamesStatusCodes()
    {
    }
}
