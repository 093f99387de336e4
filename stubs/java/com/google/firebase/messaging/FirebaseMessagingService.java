// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService.
// A push message is delivered by starting the service with an Intent whose extras are the message
// (see RemoteMessage for the layout); onMessageReceived then gets it on a worker thread, as with
// FCM, and the service stops itself afterwards.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        final RemoteMessage message = new RemoteMessage(intent != null ? intent.getExtras() : null);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onMessageReceived(message);
                }
                finally
                {
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
