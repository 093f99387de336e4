// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadata: a
// snapshot's name, description and last-modified time (ms; 0 before its first commit).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata
{
    private final String mUniqueName;
    private final String mDescription;
    private final long mLastModifiedTimestamp;

    SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp)
    {
        mUniqueName = uniqueName;
        mDescription = description;
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName()
    {
        return mUniqueName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public long getLastModifiedTimestamp()
    {
        return mLastModifiedTimestamp;
    }
}
