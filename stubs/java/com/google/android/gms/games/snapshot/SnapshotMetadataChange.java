// Stand-in for Google Play services' com.google.android.gms.games.snapshot.SnapshotMetadataChange:
// the metadata that a commit sets (here only the description).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange
{
    private final String mDescription;

    private SnapshotMetadataChange(String description)
    {
        mDescription = description;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public static final class Builder
    {
        private String mDescription;

        public Builder setDescription(String description)
        {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build()
        {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
