package com.obnevo.puzzlemagazine.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps the Play Games connection of the activity. The player starts signed out and is signed in
 * only when he asks (beginUserInitiatedSignIn); after that the connection follows onStart/onStop
 * until signOut. The listener hears of each sign-in on the main thread.
 */
public class GameHelper
{
    // Set while cloud saves are still running; onStop then keeps the connection for them.
    static boolean _service_busy;

    public interface GameHelperListener
    {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private final GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    // true once the player asked to sign in, false again after signOut
    private boolean mConnectOnStart = false;

    public GameHelper(Activity activity)
    {
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle connectionHint)
                    {
                        if (mListener != null)
                            mListener.onSignInSucceeded();
                    }

                    @Override
                    public void onConnectionSuspended(int cause)
                    {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult result)
                    {
                        if (mListener != null)
                            mListener.onSignInFailed();
                    }
                })
                .build();
    }

    public void setup(GameHelperListener listener)
    {
        mListener = listener;
    }

    public GoogleApiClient getApiClient()
    {
        return mGoogleApiClient;
    }

    public boolean isSignedIn()
    {
        return mGoogleApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn()
    {
        mConnectOnStart = true;
        connect();
    }

    public void signOut()
    {
        mConnectOnStart = false;
        mGoogleApiClient.disconnect();
    }

    public void onStart(Activity activity)
    {
        if (mConnectOnStart)
            connect();
    }

    public void onStop()
    {
        if (!_service_busy)
            mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // The sign-in never starts an activity for a result, so no result belongs to it.
    }

    private void connect()
    {
        // A new connection is told by the connection callbacks; one still open is told here.
        if (!mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.connect();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListener != null)
                    mListener.onSignInSucceeded();
            }
        });
    }
}
