/*
 * Builds and parses get-file-infos requests and wraps their responses. encodeGetFileInfosReqParts
 * writes a format value, two flag bytes, the base folder and maximum depth, then only the optional
 * name filters and timestamp whose flag bits are set, and splits the bytes into packets with
 * BlobUtils. decodeGetFileInfosReq reads the same layout back into a BoltFileQuery and uses the
 * flag bits to know which optional fields follow. A response is a standard blob response wrapped
 * as BFileGetInfosRsp. BoltFileInfoImplem describes one file or folder and can be built from the
 * file system by fromFile.
 */
package com.ralrevio.connector.packets.bolt.file;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResultCode;
import com.ralrevio.connector.packets.bolt.blob.StdBlobRsp;

import java.io.File;
import java.util.List;

/**
 * The codec used to encode/decode get file infos request/response packets.
 *
 */
@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
public class BFileGetInfosCodec {
    // Used by the decode methods to log failures before they return null.
    @NonNull
    private static final Logger logger = new Logger("BFileGetInfosCodec");

    // region PACKETS

    public static class BFileGetInfosRsp extends BFilePacket {

        /**
         * The request id and result code are read from this decoded response on demand.
         */
        @NonNull
        private final StdBlobRsp mStdBlobRsp;

        public BFileGetInfosRsp(@NonNull StdBlobRsp stdBlobRsp) {
            super(Packet.Type.BFileGetInfosRsp);
            this.mStdBlobRsp = stdBlobRsp;
        }

        public int getRequestId() {
            return mStdBlobRsp.getRequestId();
        }

        @NonNull
        public StdBlobResultCode getStdBlobResultCode() {
            return mStdBlobRsp.getStdBlobResultCode();
        }

        @SuppressWarnings({"StringConcatenationMissingWhitespace", "StringBufferReplaceableByString"})
        @Override
        public String toString() {
            return "BFileGetInfosRsp [" + mStdBlobRsp + ']';
        }
    }

    // endregion

    // region ENCODE

    @NonNull
    public static List<byte[]> encodeGetFileInfosReqParts(int requestId, @NonNull BoltFileQuery query, int maxPacketSize) {
        // Field order must match decodeGetFileInfosReq exactly: format, flags0, flags1, base
        // folder, max depth, then the optional fields in the order of flag bits 4 to 7.
        final Encoder e = new Encoder();

        final int format = 0;

        // The flag bits come from the same null checks that decide below which optional fields are
        // written, so each set bit has exactly one field following it and the decoder stays
        // aligned.
        final int flags0 = encodeFlags0(query);
        final int flags1 = encodeFlags1(query);

        final String baseFolderPath = query.getBaseFolderPath();
        final int maxDepth = query.getMaxDepth();
        final String nameMatch = query.getNameMatch();
        final String nameContains = query.getNameContains();
        final String nameRegex = query.getNameRegex();
        final TimeInstant updatedAfter = query.getUpdatedAfter();

        e.format(format);

        e.uint8(flags0);
        e.uint8(flags1);

        e.stringWithNull(baseFolderPath);
        e.uint8(maxDepth);

        if (nameMatch != null) e.stringWithNull(nameMatch);
        if (nameContains != null) e.stringWithNull(nameContains);
        if (nameRegex != null) e.stringWithNull(nameRegex);

        if (updatedAfter != null) e.timeInstantSec32(updatedAfter);

        final byte[] blobData = e.toByteArray();
        final int firstSequence = 0;
        // BlobUtils gets both the normal and the LAST opcode for the packets of this blob, with
        // the sequence starting at 0.
        final int packetOpCode = BFilePacket.OpCode.GET_FILE_INFOS_REQ.getCode();
        final int packetOpCodeLast = BFilePacket.OpCode.GET_FILE_INFOS_REQ_LAST.getCode();

        return BlobUtils.encodeBlobToPackets(blobData, requestId, firstSequence, packetOpCode, packetOpCodeLast, maxPacketSize);
    }

    // endregion

    // region DECODE

    @Nullable
    public static BoltFileQuery decodeGetFileInfosReq(@NonNull byte[] data) {
        // Any exception thrown while decoding is logged and yields null, so callers get null
        // instead of a throw.
        try {
            final Decoder d = new Decoder(data);

            // Matches the format value 0 written by the encoder.
            d.format(0);

            final int flags0 = d.uint8();

            final boolean isIncludeFiles = decodeFlags0_isIncludeFiles(flags0);
            final boolean isIncludeFolders = decodeFlags0_isIncludeFolders(flags0);
            final boolean hasNameMatch = decodeFlags0_hasNameMatch(flags0);
            final boolean hasNameContains = decodeFlags0_hasNameContains(flags0);
            final boolean hasNameRegex = decodeFlags0_hasNameRegex(flags0);
            final boolean hasUpdatedAfter = decodeFlags0_hasUpdatedAfter(flags0);
            final boolean isReturnMd5 = decodeFlags0_isReturnMd5(flags0);
            final boolean isReturnZipped = decodeFlags0_isReturnZipped(flags0);

            // Read only to advance past the second flag byte; encodeFlags1 always writes 0.
            final int unusedFlags1 = d.uint8();

            final String baseFolderPath = d.stringWithNull();
            final int maxDepth = d.uint8();

            // Includes and depth are fixed fields; the optional parts below depend on the flag
            // bits.
            final BoltFileQuery query = new BoltFileQuery(baseFolderPath, isIncludeFiles, isIncludeFolders);
            query.maxDepth(maxDepth);

            // Optional fields are read in the order they were written, each only when its bit is
            // set; a clear bit means the field is absent from the buffer.
            if (hasNameMatch) query.nameMatch(d.stringWithNull());
            if (hasNameContains) query.nameContains(d.stringWithNull());
            if (hasNameRegex) query.nameRegex(d.stringWithNull());

            if (hasUpdatedAfter) query.updatedAfter(d.timeInstantSec32());

            // returnMd5 takes no argument, so it is called only when the bit is set, while
            // returnZipped receives the decoded value directly.
            if (isReturnMd5) query.returnMd5();

            query.returnZipped(isReturnZipped);

            return query;
        } catch (Exception e) {
            logger.e("decodeReq Exception", e);
            return null;
        }
    }

    @Nullable
    public static BFileGetInfosRsp decodeGetFileInfosRsp(@NonNull Decoder d) {
        // A null from the standard blob decoder is logged and passed on as null.
        final StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeStdBlobRsp(d);

        if (stdBlobRsp != null) {
            return new BFileGetInfosRsp(stdBlobRsp);
        } else {
            logger.e("decodeGetFileInfosRsp decodeStdBlobRsp FAILED");
            return null;
        }
    }

    // endregion

    // region ENCODE FLAGS

    static int encodeFlags0(@NonNull BoltFileQuery req) {
        // Example: a query that includes files only and has a nameContains filter sets bits 0 and
        // 5, giving 1 + 32 = 33.
        int flags = 0;

        flags = Encode.bit(flags, 0, req.isIncludeFiles()); // bit0 : 1 = Include all files
        flags = Encode.bit(flags, 1, req.isIncludeFolders()); // bit1 : 1 = Include all folders
        flags = Encode.bit(flags, 2, req.isReturnMd5()); // bit2 : 1 = Return file md5
        flags = Encode.bit(flags, 3, req.isReturnZipped()); // bit3 : 1 = Return file infos in zipped format
        flags = Encode.bit(flags, 4, req.getNameMatch() != null); // bit4 : 1 = Has name "Must match" hints
        flags = Encode.bit(flags, 5, req.getNameContains() != null); // bit5 : 1 = Has name "Must contain" hints
        flags = Encode.bit(flags, 6, req.getNameRegex() != null); // bit6 : 1 = Has name regular expression
        flags = Encode.bit(flags, 7, req.getUpdatedAfter() != null); // bit7 : 1 = Has updated after timestamp

        return flags;
    }

    static int encodeFlags1(BoltFileQuery req) {
        // Always 0 whatever the query holds.
        return 0;
    }

    // endregion

    // region DECODE FLAGS

    private static boolean decodeFlags0_isIncludeFiles(int flags0) {
        return Decode.bit(flags0, 0); // bit0 : 1 = Include all files
    }

    private static boolean decodeFlags0_isIncludeFolders(int flags0) {
        return Decode.bit(flags0, 1); // bit1 : 1 = Include all folders
    }

    private static boolean decodeFlags0_isReturnMd5(int flags0) {
        return Decode.bit(flags0, 2); // bit2 : 1 = Return file md5
    }

    // Package-private, unlike the other decoders, so other classes in this package can read the
    // zipped bit directly.
    static boolean decodeFlags0_isReturnZipped(int flags0) {
        return Decode.bit(flags0, 3); // bit3 : 1 = Return file infos in zipped format
    }

    private static boolean decodeFlags0_hasNameMatch(int flags0) {
        return Decode.bit(flags0, 4); // bit4 : 1 = Has name "Must match" hints
    }

    private static boolean decodeFlags0_hasNameContains(int flags0) {
        return Decode.bit(flags0, 5); // bit5 : 1 = Has name "Must contain" hints
    }

    private static boolean decodeFlags0_hasNameRegex(int flags0) {
        return Decode.bit(flags0, 6); // bit6 : 1 = Has name regular expression
    }

    private static boolean decodeFlags0_hasUpdatedAfter(int flags0) {
        return Decode.bit(flags0, 7); // bit7 : 1 = Has updated after timestamp
    }

    // endregion

    // region BOLT FILE INFO

    public static class BoltFileInfoImplem implements BoltFile.BoltFileInfo {

        private final String absolutePath;
        private final boolean isFile;
        @NonNull
        private final TimeInstant updateTime;
        private final String md5;
        /**
         * fromFile stores the byte length here for a file and the number of direct entries for a
         * folder.
         */
        private final long size;

        public BoltFileInfoImplem(@NonNull String absolutePath, boolean isFile, @NonNull TimeInstant updateTime, @Nullable String md5, long size) {
            this.absolutePath = absolutePath;
            this.isFile = isFile;
            this.updateTime = updateTime;
            this.md5 = md5;
            this.size = size;
        }

        @Override
        @Nullable
        public String getMd5() {
            return md5;
        }

        @Override
        @NonNull
        public String getPath() {
            return absolutePath;
        }

        @Override
        @NonNull
        public File getFile() {
            // Builds a new File from the stored path on each call.
            return new File(getPath());
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        @NonNull
        public TimeInstant getUpdateTime() {
            return updateTime;
        }

        @Override
        public boolean isFile() {
            return isFile;
        }

        /**
         * Reads the path, type and last-modified time from the file system. A path that does not
         * exist is treated as a folder because isFile() returns false for it.
         */
        @NonNull
        public static BoltFileInfoImplem fromFile(@NonNull File file, boolean computeMd5) {
            final String absolutePath = file.getAbsolutePath();
            final boolean isFile = file.isFile();
            final TimeInstant updateTime = TimeInstant.fromMs(file.lastModified());

            String md5 = null;
            // MD5 is computed only for regular files and only on request; folders keep a null md5.
            if (isFile && computeMd5) {
                md5 = BFileInfosCodec.md5(file);
            }

            final long size;
            if (isFile) {
                size = file.length();
            } else {
                // For a folder, the size is the number of entries it contains
                final String[] fileList = file.list();
                // list() returns null when the path is not a directory or cannot be read, which
                // gives a size of 0 instead of a NullPointerException.
                size = fileList != null ? fileList.length : 0;
            }

            return new BoltFileInfoImplem(absolutePath, isFile, updateTime, md5, size);
        }

        @SuppressWarnings("StringBufferReplaceableByString")
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("BoltFileInfoImplem [");
            sb.append(absolutePath);
            sb.append(" isFile=");
            sb.append(isFile);
            sb.append(" updateTime=");
            sb.append(updateTime);
            sb.append(" md5=");
            sb.append(md5);
            sb.append(" ");
            sb.append("size=");
            sb.append(size);
            sb.append(']');
            return sb.toString();
        }
    }
    // endregion
}
