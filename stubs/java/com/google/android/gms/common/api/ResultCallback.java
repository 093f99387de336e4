// Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback: receives
// an answer set with PendingResult.setResultCallback.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result>
{
    void onResult(R result);
}
