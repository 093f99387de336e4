// Stand-in for Google Play services' com.google.android.gms.games.request.Requests: the local Play Games
// service sends no requests; the send screen is a plain Intent carrying the request's type and data.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Requests
{
    public static final int REQUEST_DEFAULT_LIFETIME_DAYS = -1;

    public Intent getSendIntent(GoogleApiClient apiClient, int type, byte[] data, int lifetimeDays, Bitmap icon, String description)
    {
        return new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type).putExtra("data", data);
    }
}
