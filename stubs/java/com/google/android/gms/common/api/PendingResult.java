// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the answer
// of a local call, which is ready when the call returns. await() hands it back at once;
// setResultCallback delivers it later on the main thread, as the real service does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
    private final R mResult;

    public PendingResult(R result)
    {
        mResult = result;
    }

    public R await()
    {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResult(mResult);
            }
        });
    }
}
