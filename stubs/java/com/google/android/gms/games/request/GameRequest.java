// Stand-in for Google Play services' com.google.android.gms.games.request.GameRequest: the request types.
package com.google.android.gms.games.request;

public interface GameRequest
{
    int TYPE_GIFT = 1;
}
