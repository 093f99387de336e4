// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
// connection to a local Play Games service on this device. It starts disconnected (signed out);
// connect() signs the one local player in at once and disconnect() signs out. The Games stand-ins
// keep their data under this client's context.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
    private final Context mContext;
    private volatile boolean mConnected;

    private GoogleApiClient(Context context)
    {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext()
    {
        return mContext;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public void connect()
    {
        mConnected = true;
    }

    public void disconnect()
    {
        mConnected = false;
    }

    public static final class Builder
    {
        private final Context mContext;

        public Builder(Context context)
        {
            mContext = context;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mContext);
        }
    }
}
