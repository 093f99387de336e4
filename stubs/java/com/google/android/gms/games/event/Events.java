// Stand-in for Google Play services' com.google.android.gms.games.event.Events. Increments made
// while the client is connected are summed in memory per event, and getCount lets the host see
// them; signed out, an increment is dropped.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class Events
{
    private final HashMap<String, Long> mCounts = new HashMap<String, Long>();

    public synchronized void increment(GoogleApiClient apiClient, String eventId, int incrementAmount)
    {
        if (!apiClient.isConnected()) return;
        mCounts.put(eventId, getCount(eventId) + incrementAmount);
    }

    /** For the host: the sum of the event's increments. */
    public synchronized long getCount(String eventId)
    {
        Long count = mCounts.get(eventId);
        return count == null ? 0 : count;
    }
}
