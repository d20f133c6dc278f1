/*
 * Immutable value describing one file operation between a local and a remote path, built only
 * through static factories that fix the type. equals and hashCode both use the type, the local
 * file and the remote file, so they stay consistent for use in sets and as map keys.
 */
package com.ralrevio.connector.capabilities.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class BoltFileTransfer {

    public enum BoltFileTransferType {
        PULL, PULL_DELTA, PUSH, PUSH_DELTA, TWO_WAY_MD5, DELETE,
    }

    @NonNull
    private final BoltFileTransferType mType;

    /**
     * Null only for transfers made by delete(), which have no local side.
     */
    @Nullable
    private final File mLocalFile;

    @NonNull
    private final File mRemoteFile;

    private BoltFileTransfer(@NonNull BoltFileTransferType type,
                             @Nullable File localFile, @NonNull File remoteFile) {
        mType = type;
        mLocalFile = localFile;
        mRemoteFile = remoteFile;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoltFileTransfer that = (BoltFileTransfer) o;

        if (mType != that.mType) return false;
        // The comparison is null-aware because DELETE transfers carry no local file.
        if (mLocalFile != null ? !mLocalFile.equals(that.mLocalFile) : that.mLocalFile != null)
            return false;
        return mRemoteFile.equals(that.mRemoteFile);
    }

    @Nullable
    public File getLocalFile() {
        return mLocalFile;
    }

    /**
     * Returns the size of the local file, or 0 if file does not exist.
     * Always returns 0 for BoltFileTransferType.DELETE
     *
     * @return the size of the local file
     */
    public long getLocalFileSize() {
        File localFile = getLocalFile();
        // The isFile() test also gives 0 for a local target that does not exist yet, such as a
        // pull that has not run, and for a path that is a directory.
        if (localFile != null && localFile.isFile()) {
            return localFile.length();
        } else {
            return 0;
        }
    }

    @NonNull
    public String getRemotePath() {
        return mRemoteFile.getPath();
    }

    @NonNull
    public BoltFileTransferType getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        // A null local file contributes 0, in line with the null handling in equals.
        result = 31 * result + (mLocalFile != null ? mLocalFile.hashCode() : 0);
        result = 31 * result + mRemoteFile.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BoltFileTransfer [" + mType + " local=" + mLocalFile + " remote=" + mRemoteFile + ']';
    }

    @NonNull
    public static BoltFileTransfer delete(@NonNull File remoteFile) {
        return new BoltFileTransfer(BoltFileTransferType.DELETE, null, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer pull(@NonNull File remoteFile, @NonNull File localFolder) {
        // The local target is localFolder plus the remote file's name only. For example, remote
        // /a/b.fit pulled into /x gives /x/b.fit, and the remote folder structure is dropped.
        File localFile = new File(localFolder, remoteFile.getName());
        return new BoltFileTransfer(BoltFileTransferType.PULL, localFile, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer pullDelta(@NonNull File remoteFile, @NonNull File localFolder) {
        File localFile = new File(localFolder, remoteFile.getName());
        return new BoltFileTransfer(BoltFileTransferType.PULL_DELTA, localFile, remoteFile);
    }

    /**
     * Unlike pull, the caller supplies the full remote path rather than a folder to place the file
     * in.
     */
    @NonNull
    public static BoltFileTransfer push(@NonNull File localFile, @NonNull File remoteFile) {
        return new BoltFileTransfer(BoltFileTransferType.PUSH, localFile, remoteFile);
    }

    @NonNull
    public static BoltFileTransfer pushDelta(@NonNull File localFile, @NonNull File remoteFile) {
        return new BoltFileTransfer(BoltFileTransferType.PUSH_DELTA, localFile, remoteFile);
    }

}
