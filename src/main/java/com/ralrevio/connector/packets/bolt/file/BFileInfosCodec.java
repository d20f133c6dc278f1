/*
 * Builds and parses the file-information listing exchanged on the bolt file channel.
 * encodeFileInfosParts writes a base folder path, an entry count and one entry per file, with each
 * path made relative to that folder. It may gzip that body, then prefixes two flag bytes and
 * splits the result into FILE_INFOS packets, the final one tagged FILE_INFOS_LAST. On receipt,
 * decodeFileInfosPart wraps each incoming part, and decodeFileInfos takes a whole blob, reverses
 * these steps and rebuilds absolute paths. md5 produces the hex digest that an entry may carry.
 */
package com.ralrevio.connector.packets.bolt.file;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltFile;
import com.ralrevio.connector.capabilities.bolt.BoltFileQuery;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.file.BFilePacket.OpCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BFileInfosCodec {

    @NonNull
    private static final String TAG = "BFileInfosCodec";

    /**
     * Packet for one received slice of a file-info listing. It tags the slice with the
     * BFileInfosPart packet type and passes every IBlobPacket accessor straight through to the
     * wrapped blob part.
     */
    public static class BFileInfosPart extends BFilePacket implements IBlobPacket {

        @NonNull
        private final IBlobPacket mBlobPart;

        public BFileInfosPart(@NonNull IBlobPacket blobPart) {
            super(Packet.Type.BFileInfosPart);
            mBlobPart = blobPart;
        }

        //
        // IBlobPacket
        //

        @Override
        public @Nullable
        Integer getBlobId() {
            return mBlobPart.getBlobId();
        }

        @Override
        public @NonNull
        byte[] getData() {
            return mBlobPart.getData();
        }

        @Override
        public int getSequence() {
            return mBlobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return mBlobPart.isLast();
        }

        //
        // Object
        //

        @Override
        public String toString() {
            return "BFileInfosPart [reqId=" + getBlobId() + "seq=" + getSequence() + "]";
        }
    }

    /**
     * Parses a complete listing blob into file infos. It returns null rather than a partial list
     * if any step or any single entry fails to decode, so callers get either every entry or none.
     */
    @Nullable
    public static Collection<BoltFile.BoltFileInfo> decodeFileInfos(
            @NonNull IBlob blob) {

        try {
            Decoder d = new Decoder(blob.getData());
            d.format(0);

            int flags0 = d.uint8();
            // The second flag byte is read only to advance the decoder past it.
            d.uint8(); // unused

            if (BFileGetInfosCodec.decodeFlags0_isReturnZipped(flags0)) {
                // unzip the data in the decoded blob data
                byte[] compressedBytes = d.copyRemaining(); // grab remaining from decoded blob
                byte[] rawBytes = GZipHelper.decompress(compressedBytes);
                d = new Decoder(rawBytes);
            }

            String baseFolderPath = d.stringWithNull();
            // The entry count is skipped, and entries are read until the decoder has no bytes
            // left. The count is therefore not compared with the number of entries actually
            // decoded.
            d.uint16(); // number of files in this message

            List<BoltFile.BoltFileInfo> fileInfos = new ArrayList<>();
            while (d.remaining() > 0) {
                try {
                    BFileGetInfosCodec.BoltFileInfoImplem fileInfo = decodeNextFileInfo(d, baseFolderPath);
                    fileInfos.add(fileInfo);
                } catch (Exception e) {
                    Log.e(TAG, "decodeFileInfosFromBlob Exception", e);
                    return null;
                }
            }

            return fileInfos;

        } catch (Exception e) {
            Log.e(TAG, "decodeFileInfosFromBlob Exception", e);
            return null;
        }
    }

    @Nullable
    public static BFilePacket decodeFileInfosPart(@NonNull Decoder d, boolean isLastPartExpected) {
        // A null blob part, meaning the raw packet could not be decoded as a blob slice, gives
        // null here as well. isLastPartExpected is passed through to the blob decoder unchanged.
        IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(d, true, isLastPartExpected);
        if (blobPart != null)
            return new BFileInfosPart(blobPart);
        else
            return null;
    }

    @NonNull
    public static Array<byte[]> encodeFileInfosParts(@NonNull BoltFileQuery query,
                                                     @NonNull Collection<BoltFile.BoltFileInfo> fileInfos,
                                                     int requestId, int maxPacketSize) {
        String baseFolderPath = query.getBaseFolderPath();
        // Forces a trailing slash so that prefix stripping in encodeFileInfo leaves no leading
        // slash; for example "/logs" becomes "/logs/", and "/logs/a.txt" is then sent as "a.txt".
        if (!baseFolderPath.endsWith("/")) {
            baseFolderPath = baseFolderPath + "/";
        }

        boolean zipped = false;     // unless otherwise specified

        Encoder e1 = new Encoder();
        e1.stringWithNull(baseFolderPath);
        e1.uint16(fileInfos.size()); // number of files in this message

        for (BoltFile.BoltFileInfo boltFileInfo : fileInfos) {
            encodeFileInfo(e1, baseFolderPath, boltFileInfo);
        }

        byte[] content = e1.toByteArray();

        // Compression is attempted only when the query asks for it. If gzip throws, content keeps
        // the raw bytes and zipped stays false, so the flag byte still describes the payload
        // correctly.
        if (query.isReturnZipped()) {
            byte[] rawData = content;
            try {
                content = GZipHelper.compress(rawData);
                // Compressed size as a percentage of raw size, logged only; for example 1000 raw
                // bytes compressed to 250 gives 25.
                int percent = (int) ((100.0 * content.length) / rawData.length);
                Log.i(TAG, "encodeFileInfosParts compress", rawData.length, content.length, percent);
                zipped = true;
            } catch (IOException ex) {
                Log.e(TAG, "encodeFileInfosParts compress IOException", ex);
                ex.printStackTrace();
            }
        }

        int flags0 = BFileGetInfosCodec.encodeFlags0(query);
        // Bit 3 of the first flag byte records whether content was actually compressed, which can
        // differ from what the query requested.
        flags0 = Encode.bit(flags0, 3, zipped); // set is_zipped flag

        int flags1 = BFileGetInfosCodec.encodeFlags1(query);

        // The frame is the format byte, two flag bytes, then the body, which is the layout
        // decodeFileInfos reads back.
        Encoder e = new Encoder();
        e.format(0);
        e.uint8(flags0);
        e.uint8(flags1);
        e.bytes(content);
        byte[] data = e.toByteArray();

        int opCode = OpCode.FILE_INFOS.getCode();
        int opCodeLast = OpCode.FILE_INFOS_LAST.getCode();

        // The frame is split into packets of at most maxPacketSize. The last packet carries the
        // FILE_INFOS_LAST op code so the receiver knows the listing is complete.
        return BlobUtils.encodeBlobToPackets(data, requestId, 0, opCode, opCodeLast, maxPacketSize);
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks, so the whole file is never held in memory.
     * Any exception, such as a missing or unreadable file, gives null.
     */
    @Nullable
    public static String md5(@NonNull File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (md == null) {
                Log.e(TAG, "md5 getInstance FAILED");
                return null;
            }

            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] dataBytes = new byte[1024];

                int nread;
                while ((nread = fis.read(dataBytes)) != -1) {
                    md.update(dataBytes, 0, nread);
                }
            }

            byte[] mdbytes = md.digest();

            if (mdbytes == null) {
                Log.e(TAG, "md5 digest FAILED");
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which leaves every byte as two zero-padded digits; for example 0x0a gives "10a"
                // and then "0a", so the result is always 32 characters.
                sb.append(Integer.toString((mdbyte & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "md5 Exception", e);
            return null;
        }
    }

    //
    // Decoding helpers
    //

    @NonNull
    protected static BFileGetInfosCodec.BoltFileInfoImplem decodeNextFileInfo(@NonNull Decoder d, @NonNull String baseFolderPath) {
        // Entry layout: a flag byte (bit 0 is a file, bit 1 has an MD5), a null-terminated
        // relative path, a 32-bit seconds timestamp, a 32-bit size, then the MD5 string only when
        // bit 1 is set.
        int flags = d.uint8();

        boolean isFile = decodeFlags0_isFile(flags);
        boolean hasMd5 = decodeFlags0_hasMd5(flags);
        String relPathName = d.stringWithNull(); // relative to baseFolderPath
        TimeInstant updateTime = d.timeInstantSec32();
        long size = d.uint32();
        String md5 = null;

        if (hasMd5) {
            md5 = d.stringWithNull();
        }

        // Joining always inserts a slash, and doubled slashes are then collapsed; for example base
        // "/logs/" and relative "a.txt" give "/logs//a.txt", which becomes "/logs/a.txt".
        String absPath = baseFolderPath + "/" + relPathName;
        absPath = absPath.replaceAll("//", "/");
        assert absPath != null;
        return new BFileGetInfosCodec.BoltFileInfoImplem(absPath, isFile, updateTime, md5, size);
    }

    //
    // Flag helpers
    //

    static int encodeFlags0(boolean isFile, boolean hasMd5) {
        int flags = 0;
        flags = Encode.bit(flags, 0, isFile);
        flags = Encode.bit(flags, 1, hasMd5);
        return flags;
    }

    private static boolean decodeFlags0_hasMd5(int flags) {
        return Decode.bit(flags, 1);
    }

    private static boolean decodeFlags0_isFile(int flags) {
        return Decode.bit(flags, 0);
    }

    //
    // Encoding helpers
    //

    private static void encodeFileInfo(@NonNull Encoder e1,
                                       @NonNull String baseFolderPath,
                                       @NonNull BoltFile.BoltFileInfo boltFileInfo) {

        String relPath;
        String absPath = boltFileInfo.getPath();

        // A path outside the base folder is logged through assert_ and sent whole as its relative
        // path. The receiver will still prefix the base folder to it.
        if (absPath.startsWith(baseFolderPath)) {
            relPath = absPath.substring(baseFolderPath.length());
        } else {
            Logger.assert_(baseFolderPath, "not found in", absPath);
            relPath = absPath;
        }

        boolean isFile = boltFileInfo.isFile();
        TimeInstant updateTime = boltFileInfo.getUpdateTime();
        long size = boltFileInfo.getSize();
        String md5 = boltFileInfo.getMd5();
        boolean hasMd5 = md5 != null;

        int flags = BFileInfosCodec.encodeFlags0(isFile, hasMd5);
        e1.uint8(flags);
        e1.stringWithNull(relPath);
        e1.timeInstantSec32(updateTime);
        e1.uint32(size);

        if (hasMd5) {
            e1.stringWithNull(md5);
        }
    }

}
