/*
 * Publishes the DownloadService obtained from its LocalBinder in a static field on connect and
 * clears it on disconnect, so other code can reach the bound service.
 */
package com.obnevo.puzzlemagazine.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class DownloadServiceConnection implements ServiceConnection {

    /**
     * Shared across all instances; null before the first connection and after a disconnect, so
     * readers must check it.
     */
    public static DownloadService service;

    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
        Log.i("Activity", "onServiceConnected AirWavesService");

        DownloadService.LocalBinder localBinder = (DownloadService.LocalBinder) binder;
        service = localBinder.getService();
    }

    public void onServiceDisconnected(ComponentName className) {
        Log.e("Activity", "onServiceDisconnected AirWavesService");
        service = null;
    }

}
