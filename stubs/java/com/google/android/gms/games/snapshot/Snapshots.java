// Stand-in for Google Play services' com.google.android.gms.games.snapshot.Snapshots: saved games
// of the local Play Games service, kept in the app's own storage. Each named snapshot is one file
// in <filesDir>/snapshots/ holding its description, last-modified time and bytes, so a commit and
// a later open of the same name give back what was written. open(name, true) creates an empty
// snapshot; there are no conflicts. Signed out (client not connected), every call answers
// STATUS_CLIENT_RECONNECT_REQUIRED without a snapshot.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Unlike Play services, which does the work in the background, every call here reads or writes the
 * snapshot file on the caller's thread before it returns its PendingResult. Each call also holds
 * this object's lock, so the commit and reopen inside resolveConflict run as one step. open reads
 * a file back in the order write lays it out: the description, the time, the byte count, then the
 * bytes.
 */
public final class Snapshots
{
    private static final Status NOT_CONNECTED = new Status(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String name, boolean createIfNotFound)
    {
        if (!apiClient.isConnected()) return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(NOT_CONNECTED, null));
        try
        {
            File file = file(apiClient, name);
            if (!file.exists())
            {
                if (!createIfNotFound)
                    return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                            new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND), null));
                write(file, "", 0, new byte[0]);
            }
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try
            {
                String description = in.readUTF();
                long lastModified = in.readLong();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(OK,
                        new Snapshot(new SnapshotMetadata(name, description, lastModified), new SnapshotContents(bytes))));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                    new Status(GamesStatusCodes.STATUS_INTERNAL_ERROR, e.toString()), null));
        }
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient apiClient, Snapshot snapshot, SnapshotMetadataChange metadataChange)
    {
        if (!apiClient.isConnected()) return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(NOT_CONNECTED));
        try
        {
            SnapshotMetadata metadata = snapshot.getMetadata();
            String description = metadataChange != null && metadataChange.getDescription() != null
                    ? metadataChange.getDescription() : metadata.getDescription();
            write(file(apiClient, metadata.getUniqueName()), description, System.currentTimeMillis(),
                    snapshot.getSnapshotContents().readFully());
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(OK));
        }
        catch (IOException e)
        {
            return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(
                    new Status(GamesStatusCodes.STATUS_INTERNAL_ERROR, e.toString())));
        }
    }

    public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient apiClient, SnapshotMetadata metadata)
    {
        if (!apiClient.isConnected()) return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(NOT_CONNECTED));
        try
        {
            file(apiClient, metadata.getUniqueName()).delete();
            return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(OK));
        }
        catch (IOException e)
        {
            return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(
                    new Status(GamesStatusCodes.STATUS_INTERNAL_ERROR, e.toString())));
        }
    }

    /** No conflict ever arises here; the given snapshot is written and opened again. */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient apiClient, String conflictId, Snapshot snapshot)
    {
        commitAndClose(apiClient, snapshot, null);
        return open(apiClient, snapshot.getMetadata().getUniqueName(), false);
    }

    private static File file(GoogleApiClient apiClient, String name) throws IOException
    {
        File folder = new File(apiClient.getContext().getFilesDir(), "snapshots");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Can't create " + folder);
        return new File(folder, URLEncoder.encode(name, "UTF-8"));
    }

    private static void write(File file, String description, long lastModified, byte[] bytes) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try
        {
            out.writeUTF(description == null ? "" : description);
            out.writeLong(lastModified);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }

    public static final class OpenSnapshotResult implements Result
    {
        private final Status mStatus;
        private final Snapshot mSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot)
        {
            mStatus = status;
            mSnapshot = snapshot;
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }

        public Snapshot getSnapshot()
        {
            return mSnapshot;
        }

        /** There are no conflicts here: always null. */
        public Snapshot getConflictingSnapshot()
        {
            return null;
        }

        /** There are no conflicts here: always null. */
        public String getConflictId()
        {
            return null;
        }
    }

    public static final class CommitSnapshotResult implements Result
    {
        private final Status mStatus;

        CommitSnapshotResult(Status status)
        {
            mStatus = status;
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }
    }

    public static final class DeleteSnapshotResult implements Result
    {
        private final Status mStatus;

        DeleteSnapshotResult(Status status)
        {
            mStatus = status;
        }

        @Override
        public Status getStatus()
        {
            return mStatus;
        }
    }
}
