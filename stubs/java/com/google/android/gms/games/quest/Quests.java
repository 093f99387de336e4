// Stand-in for Google Play services' com.google.android.gms.games.quest.Quests: the local Play Games
// service has no quests; the quests screen is a plain Intent.
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Quests
{
    public static final int[] SELECT_ALL_QUESTS = new int[0];

    public Intent getQuestsIntent(GoogleApiClient apiClient, int[] questSelectors)
    {
        return new Intent("com.google.android.gms.games.SHOW_QUESTS");
    }
}
