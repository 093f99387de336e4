// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
// connection to a local Play Games service on this device. It starts disconnected (signed out);
// connect() signs the one local player in at once and tells the connection callbacks on the main
// thread, as the real client does; disconnect() signs out. The Games stand-ins
// keep their data under this client's context.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private volatile boolean mConnected;

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks)
    {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallbacks = callbacks;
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
        if (mCallbacks != null)
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    mCallbacks.onConnected(null);
                }
            });
    }

    public void disconnect()
    {
        mConnected = false;
    }

    public static final class Builder
    {
        private final Context mContext;
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            // The local sign-in never fails, so the listener is never told.
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }
}
