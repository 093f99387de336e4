// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotContents: the
// bytes of an open snapshot, held in memory until Snapshots.commitAndClose writes them.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents
{
    private byte[] mBytes;

    SnapshotContents(byte[] bytes)
    {
        mBytes = bytes;
    }

    public byte[] readFully() throws IOException
    {
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] content)
    {
        mBytes = content.clone();
        return true;
    }
}
