// Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshot: an open
// snapshot, its metadata and its contents.
package com.google.android.gms.games.snapshot;

public final class Snapshot
{
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    Snapshot(SnapshotMetadata metadata, SnapshotContents contents)
    {
        mMetadata = metadata;
        mContents = contents;
    }

    public SnapshotMetadata getMetadata()
    {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents()
    {
        return mContents;
    }
}
