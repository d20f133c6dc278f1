/*
 * Describes a bulk transfer as a source query, a destination folder and a transfer type. Pull
 * factories pair a remote query with a local folder. Push and two-way factories pair a local query
 * with a remote folder.
 */
package com.ralrevio.connector.capabilities.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.bolt.BoltFileTransfer.BoltFileTransferType;

import java.io.File;

public class BoltFolderTransfer {

    @NonNull
    private final BoltFileQuery mSrcQuery;

    @NonNull
    private final BoltFileTransferType mTransferType;

    /**
     * Local for pulls and remote for pushes, depending on the factory used.
     */
    @NonNull
    private final File mDstFolder;

    private BoltFolderTransfer(@NonNull BoltFileTransferType transferType,
                               @NonNull BoltFileQuery srcQuery,
                               @NonNull File dstFolder) {
        mSrcQuery = srcQuery;
        mTransferType = transferType;
        mDstFolder = dstFolder;
    }

    @NonNull
    public File getDstFolder() {
        return mDstFolder;
    }

    @NonNull
    public BoltFileQuery getSrcQuery() {
        return mSrcQuery;
    }

    @NonNull
    public BoltFileTransferType getTransferType() {
        return mTransferType;
    }

    @Override
    public String toString() {
        return "BoltFolderTransfer [" + mTransferType + " src=" + mSrcQuery + " dst=" + mDstFolder + ']';
    }

    public static BoltFolderTransfer pull(@NonNull BoltFileQuery remoteFiles, @NonNull File localFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PULL, remoteFiles, localFolder);
    }

    public static BoltFolderTransfer pullDelta(@NonNull BoltFileQuery remoteFiles, @NonNull File localFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PULL_DELTA, remoteFiles, localFolder);
    }

    public static BoltFolderTransfer push(@NonNull BoltFileQuery localFiles, @NonNull File remoteFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PUSH, localFiles, remoteFolder);
    }

    public static BoltFolderTransfer pushDelta(@NonNull BoltFileQuery localFiles, @NonNull File remoteFolder) {
        return new BoltFolderTransfer(BoltFileTransferType.PUSH_DELTA, localFiles, remoteFolder);
    }

    public static BoltFolderTransfer twoWayMd5(@NonNull BoltFileQuery localFiles, @NonNull File remoteFolder) {
        // returnMd5() sets the flag on the caller's own query object and returns it, so that query
        // also returns MD5s from then on.
        return new BoltFolderTransfer(BoltFileTransferType.TWO_WAY_MD5, localFiles.returnMd5(), remoteFolder);
    }

}
