// Stand-in for Firebase Crash Reporting's com.google.firebase.crash.FirebaseCrash: log lines and
// reported errors go to the device log only.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash
{
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash()
    {
    }

    public static void log(String message)
    {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable throwable)
    {
        Log.e(TAG, "report", throwable);
    }
}
