/*
 * Converts workout samples to and from a compact byte stream, and wraps received stream pieces as
 * packets. Encoding writes each sample as a count byte followed by type-code/value pairs,
 * quantising each value into one or two bytes over a fixed range or writing it as a raw float. The
 * stream may then be gzipped before it is split into blob packets. Decoding reverses this on a
 * reassembled blob: each sample's time is the previous sample's time plus the sampling period, and
 * any type missing from a sample keeps its previous value. encodeType and decodeType must stay in
 * step, because the stream holds no per-value length.
 */
package com.ralrevio.connector.packets.bolt.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.codecs.GZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutDataType;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout.BWorkoutSample;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.Blob;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

import java.util.EnumMap;
import java.util.Map;

/**
 * Workout sample request/response packet.
 */
public class BWorkoutSampleCodec {

    //
    // Impl
    //

    public static class BWorkoutSampleImplem implements BWorkoutSample {

        /**
         * Offset of this sample in milliseconds. encodeSampleGroup does not write it; the decoder
         * rebuilds it from the previous sample and the sampling period.
         */
        private final long relTimeMs;

        /**
         * EnumMap keeps entries in enum declaration order, which sets the order of the pairs
         * written by encodeSampleGroup. A type that is absent from the map is not sent.
         */
        private final EnumMap<BWorkoutDataType, Float> values = new EnumMap<>(BWorkoutDataType.class);

        public BWorkoutSampleImplem(long relTimeMs) {
            this.relTimeMs = relTimeMs;
        }

        @Override
        public long getRelTimeMs() {
            return relTimeMs;
        }

        @Override
        public Map<BWorkoutDataType, Float> getValues() {
            // Returns the live map, so changes made through it show up in size() and in what gets
            // encoded.
            return values;
        }

        public void putValue(BWorkoutDataType type, float val) {
            values.put(type, val);
        }

        /**
         * Number of type/value pairs. encodeSampleGroup writes it as the per-sample count byte.
         */
        public int size() {
            return values.size();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.Rsp [" + "relTimeMs=" + relTimeMs + ", values=" + values.size() + "]";
        }
    }

    //
    // Packet
    //

    public static class BWorkoutSamplePacket extends BWorkoutPacket implements IBlobPacket {

        /**
         * Wrapped blob piece. Every IBlobPacket method delegates to it, while this class gives the
         * piece a workout packet type.
         */
        @NonNull
        private final IBlobPacket blobPart;

        public BWorkoutSamplePacket(@NonNull IBlobPacket blobPart) {
            super(Packet.Type.BWorkoutSamplePacket);
            this.blobPart = blobPart;
        }

        @Override
        public Integer getBlobId() {
            return blobPart.getBlobId();
        }

        @Override
        @NonNull
        public byte[] getData() {
            return blobPart.getData();
        }

        @Override
        public int getSequence() {
            return blobPart.getSequence();
        }

        @Override
        public boolean isLast() {
            return blobPart.isLast();
        }

        @Override
        public String toString() {
            return "BWorkoutSamplePacket.RspPart [" + blobPart + "]";
        }
    }

    private static final Logger L = new Logger("BWorkoutSamplePacket");

    /**
     * Full-scale values for the quantised types. A byte or 16-bit word maps linearly onto 0..max,
     * or onto min..max for signed ranges, and values outside the range are clamped by fix8 or
     * fix16 on encode.
     */
    private static final float CAD_MAX_RPS = 4.25f;
    private static final float ELEV_MAX_M = 9000;
    private static final float ELEV_MIN_M = -1000;
    private static final float GRADE_MAX_DEG = 45;
    private static final float GRADE_MIN_DEG = -45;
    private static final float HR_MAX_BPS = 4.25f;
    private static final float PWR_MAX_WATTS = 3000;
    private static final float MAX_PERCENT = 100;
    private static final float SPD_MAX_MPS = 55.6f;
    private static final float TEMP_MAX_DEGC = 60;
    private static final float TEMP_MIN_DEGC = -60;
    private static final float HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER = 40;

    //
    // Encode
    //

    public static Array<byte[]> encodeSampleGroup(@NonNull Array<BWorkoutSampleImplem> samples,
                                                  final int sequence,
                                                  final boolean compress,
                                                  final int maxPacketSize) {

        // One encoder serves the whole group. Samples are concatenated with no separator, and each
        // count byte marks how many pairs belong to its sample.
        final Encoder encoder = new Encoder();

        L.v("encodeSampleGroup ============");
        for (BWorkoutSampleImplem sample : samples) {

            final int n = sample.size();
            // decodeSampleGroup reads exactly this many pairs before it starts the next sample.
            encoder.uint8(n);

            L.v("encodeSampleGroup =====");
            for (Map.Entry<BWorkoutDataType, Float> entry : sample.getValues().entrySet()) {
                BWorkoutDataType type = entry.getKey();
                float val = entry.getValue();

                encoder.uint8(type.getCode());
                L.v("encodeSampleGroup", type, val);

                encodeType(encoder, type, val);
            }
        }

        byte[] data = encoder.toByteArray();

        // Compression covers the whole concatenated group at once. decodeSampleGroup does not
        // detect it and relies on its compressed argument.
        if (compress) {
            final byte[] rawData = data;
            data = GZipHelper.compress(rawData, null);
            L.v("encodeSampleGroup compressed ok", rawData.length,  ">", data.length);
        } else {
            L.v("encodeSampleGroup no compression");
        }

        // The blob gets a null id. BlobUtils receives both sample opcodes and the size limit so it
        // can cut the data into packets.
        IBlob blob = new Blob(null, data);

        return BlobUtils.encodeBlobToPackets(blob, null, sequence, BWorkoutPacket.OpCode.SAMPLE_PART.getCode(), BWorkoutPacket.OpCode.SAMPLE_LAST_PART.getCode(), maxPacketSize);
    }

    //
    // Decode
    //

    @Nullable
    public static Array<BWorkoutSampleImplem> decodeSampleGroup(@NonNull IBlob blob,
                                                                BWorkoutSampleImplem previous,
                                                                int samplePeriodSec,
                                                                boolean compressed) {

        // A previous sample is required because the first decoded sample takes its time and its
        // carried-forward values from it.
        if (previous == null) throw new AssertionError();

        // Any exception thrown while decompressing or reading lands in the catch below, which
        // discards the whole group and returns null.
        try {
            final Array<BWorkoutSampleImplem> rsps = new Array<>();


            final byte[] data = blob.getData();
            final Decoder decoder;

            if (compressed) {
                final byte[] decompress = GZipHelper.decompress(data);
                L.i("decodeSampleGroup data is compressed, decompressing", data.length,  ">", decompress.length);
                decoder = new Decoder(decompress);
            } else {
                decoder = new Decoder(data);
            }

            while (decoder.remaining() > 0) {
                // Example: a previous sample at 10000 ms with a 2 s period gives 12000 ms, and the
                // sample after it gets 14000 ms.
                final long relTimeMs = previous.getRelTimeMs() + (samplePeriodSec * 1000);
                final BWorkoutSampleImplem rsp = new BWorkoutSampleImplem(relTimeMs);
                // Starts from the previous sample's values, so types not sent this time keep their
                // last value. A sample with count 0 repeats the previous values at the new time.
                rsp.values.putAll(previous.values);

                final int n = decoder.uint8();
                for (int i = 0; i < n; ++i) {
                    final int typeCode = decoder.uint8();
                    final BWorkoutDataType type = BoltWorkout.BWorkoutDataType.fromCode(typeCode);

                    if (type != null) {
                        final float val = decodeType(decoder, type);
                        rsp.values.put(type, val);
                    } else {
                        // Skips the value of a type code that has no enum constant, using the
                        // width derived from the code, so the following pairs stay aligned.
                        int numBytes = BWorkoutDataType.getNumBytes(typeCode);
                        decoder.bytes(numBytes);
                        L.w("decodeRsp invalid typeCode", typeCode, "ignoring", numBytes, "bytes");
                    }

                }

                rsps.add(rsp);
                // Each decoded sample becomes the base for the next sample's time and carried
                // values.
                previous = rsp;
            }
            return rsps;
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static BWorkoutSamplePacket decodeWorkoutSamplePacket(@NonNull Decoder decoder, boolean isLast) {
        // Returns null when BlobUtils cannot read a blob piece from the remaining bytes.
        final IBlobPacket blobPart = BlobUtils.decodePacketFromRaw(decoder, false, isLast);
        if (blobPart != null) {
            return new BWorkoutSamplePacket(blobPart);
        } else {
            return null;
        }
    }

    /**
     * Inverse of encodeType: reads one or two bytes and scales them back onto the type's range.
     * Example: HEARTRATE byte 128 gives 128 * 4.25 / 255 ≈ 2.133. TEMPERATURE byte 127 gives -60 +
     * 127/255 * 120 ≈ -0.235, which shows the error left by truncation on encode.
     */
    private static float decodeType(@NonNull Decoder decoder, @NonNull BWorkoutDataType type) {
        switch (type) {
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case ACTIVE:
                // Counters and flags travel as plain unsigned bytes, limited to 0..255 by fix8 on
                // encode.
                return decoder.uint8();
            case BATTERY_LOCAL:
                return decoder.uint8()* MAX_PERCENT/255;
            case HEARTRATE:
                return (decoder.uint8() * HR_MAX_BPS) / 255;
            case GPS_HEADING:
            case ROUTE_HEADING:
                return (decoder.uint8() * 360.0f) / 255;
            case CADENCE:
                return (decoder.uint8() * CAD_MAX_RPS) / 255;
            case TEMPERATURE:
                float tempRangeDegC = (TEMP_MAX_DEGC - TEMP_MIN_DEGC);
                float tempPercent = 1.0f * decoder.uint8() / 255;
                return TEMP_MIN_DEGC + tempPercent * tempRangeDegC;
            case GRADE:
                float gradeRangeDeg = (GRADE_MAX_DEG - GRADE_MIN_DEG);
                float gradePercent = 1.0f * decoder.uint8() / 255;
                return GRADE_MIN_DEG + gradePercent * gradeRangeDeg;
            case ELEVATION:
                float elevRangeM = (ELEV_MAX_M - ELEV_MIN_M);
                // Example: word 16383 gives -1000 + 16383/65535 * 10000 ≈ 1499.9.
                float elevPercent = 1.0f * decoder.uint16() / 65535;
                return ELEV_MIN_M + elevPercent * elevRangeM;
            case SPEED:
                return (decoder.uint16() * SPD_MAX_MPS) / 65535;
            case POWER_BIKE:
                return (decoder.uint16() * PWR_MAX_WATTS) / 65535;
            case SATURATED_HEMOGLOBIN:
            case POWER_BIKE_LR_BALANCE:
                return (decoder.uint16() * MAX_PERCENT) / 65535;
            case HEMOGLOBIN_CONCENTRATION:
                return (decoder.uint16() * HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER) / 65535;

            case WORK:
            case HEART_BEATS:
            case ROUTE_LAT:
            case ROUTE_LON:
            case DISTANCE:
            case GPS_LAT:
            case GPS_LON:
                // These types travel as a raw four-byte float, with no scaling or clamping.
                return decoder.float4();
            default:
                // Reached for any type with no decoding rule. The catch in decodeSampleGroup turns
                // this into a null result for the whole group.
                throw new AssertionError(type.name());
        }
    }

    /**
     * Writes the value bytes for one pair; the caller has already written the type code, and the
     * byte widths must match decodeType exactly. Example: TEMPERATURE 0 gives (0 + 60) / 120 * 255
     * = 127.5, which is stored as 127.
     */
    private static void encodeType(@NonNull Encoder encoder, @NonNull BWorkoutDataType type, float val) {
        switch (type) {
            case GPS_HEADING:
            case ROUTE_HEADING:
                encoder.uint8(fix8((val * 255) / 360));
                return;

            case ACTIVE :
            case LAP_INDEX :
            case INTERVAL_INDEX:
                encoder.uint8(fix8(val));
                return;

            case BATTERY_LOCAL :
                encoder.uint8(fix8((val * 255) / MAX_PERCENT));
                return;

            case HEARTRATE:
                encoder.uint8(fix8((val * 255) / HR_MAX_BPS));
                return;

            case CADENCE:
                encoder.uint8(fix8((val * 255) / CAD_MAX_RPS));
                return;

            case TEMPERATURE:
                val = (val - TEMP_MIN_DEGC) / (TEMP_MAX_DEGC - TEMP_MIN_DEGC);
                encoder.uint8(fix8(val * 255));
                return;

            case GRADE:
                val = (val - GRADE_MIN_DEG) / (GRADE_MAX_DEG - GRADE_MIN_DEG);
                encoder.uint8(fix8(val * 255));
                return;

            case ELEVATION:
                // Example: 1500 gives (1500 + 1000) / 10000 * 65535 = 16383.75, which is stored as
                // 16383.
                val = (val - ELEV_MIN_M) / (ELEV_MAX_M - ELEV_MIN_M);
                encoder.uint16(fix16(val * 65535));
                return;

            case SPEED:
                // Example: 10 gives 10 * 65535 / 55.6 ≈ 11786.9, which is stored as 11786.
                encoder.uint16(fix16((val * 65535) / SPD_MAX_MPS));
                return;

            case POWER_BIKE:
                encoder.uint16(fix16((val * 65535) / PWR_MAX_WATTS));
                return;

            case SATURATED_HEMOGLOBIN:
            case POWER_BIKE_LR_BALANCE:
                encoder.uint16(fix16((val * 65535) / MAX_PERCENT));
                return;

            case HEMOGLOBIN_CONCENTRATION:
                encoder.uint16(fix16((val * 65535) / HEMOGLOBIN_CONCENTRATION_MAX_G_PER_DECILITER));
                return;

            case HEART_BEATS:
            case WORK:
            case ROUTE_LAT:
            case ROUTE_LON:
            case DISTANCE:
            case GPS_LAT:
            case GPS_LON:
                encoder.float4(val);
                return;

            default:
                // Thrown for any type without an encoding rule. encodeSampleGroup does not catch
                // it.
                throw new AssertionError(type.name());
        }
    }

    /**
     * Clamps to 0..65535 and then truncates toward zero. Negatives become 0, values beyond full
     * scale saturate, and 11786.9 becomes 11786.
     */
    private static int fix16(float in) {
        in = Math.max(in, 0);
        in = Math.min(in, 65535);
        return (int) in;
    }
    /**
     * One-byte version of fix16: -5 becomes 0, 300 becomes 255 and 12.9 becomes 12.
     */
    private static int fix8(float in) {
        in = Math.max(in, 0);
        in = Math.min(in, 255);
        return (int) in;
    }
}
