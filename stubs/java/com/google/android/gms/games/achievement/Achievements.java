// Stand-in for Google Play services' com.google.android.gms.games.achievement.Achievements.
// Unlocks made while the client is connected are recorded in memory, and isUnlocked lets the
// host see them; signed out, an unlock is dropped. The achievements screen is a plain Intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Achievements
{
    private final Set<String> mUnlocked = Collections.synchronizedSet(new HashSet<String>());

    public void unlock(GoogleApiClient apiClient, String id)
    {
        if (apiClient.isConnected()) mUnlocked.add(id);
    }

    public Intent getAchievementsIntent(GoogleApiClient apiClient)
    {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /** For the host: whether the achievement was unlocked. */
    public boolean isUnlocked(String id)
    {
        return mUnlocked.contains(id);
    }
}
