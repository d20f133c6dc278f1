/*
 * Represents one Cycling Speed and Cadence measurement: cumulative wheel and crank revolution
 * counts, each with the 1/1024-second tick time of its last event. It is built either from known
 * values with a timestamp or by decoding a payload whose flag byte says which pairs are present.
 * Absent values stay null and read back as -1 through the CrankRevsPacket and WheelRevsPacket
 * getters, so callers check hasCrankRevs or hasWheelRevs first.
 */
package com.ralrevio.connector.packets.cpm_csc.cscm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * Bluetooth Cycling Speed and Cadence measurement packet.
 * <p>
 * This represents the instantaneous cadence and speed measurement packet
 */
public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    /**
     * Null means the measurement has no crank data; the decoding constructor sets the count and
     * its tick time together.
     */
    private final @Nullable Integer mCrankRevs;
    private final @Nullable Integer mCrankRevsTicks_1_1024Sec;

    private final @Nullable Long mWheelRevs;
    private final @Nullable Integer mWheelRevsTicks_1_1024Sec;

    public CSCM_Packet(long timeMs,
                       @Nullable Integer crankRevs, @Nullable Integer crankRevsTicks_1_1024Sec,
                       @Nullable Long wheelRevs, @Nullable Integer wheelRevsTicks_1_1024Sec) {
        super(Packet.Type.CSCM_Packet, timeMs);
        mCrankRevs = crankRevs;
        mCrankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
        mWheelRevs = wheelRevs;
        mWheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
    }

    /**
     * The payload runs flags, then the wheel pair, then the crank pair. For example, flags 0x03 is
     * followed by 4+2 wheel bytes and 2+2 crank bytes, 11 bytes in all.
     */
    public CSCM_Packet(@NonNull Decoder d) {
        super(Packet.Type.CSCM_Packet);

        // Flags: bit 0 wheel revs present, bit 1 crank revs present
        int ucFlags = d.uint8();
        boolean hasWheelRevs = (ucFlags & 0x1) > 0;
        boolean hasCrankRevs = (ucFlags & 0x2) > 0;

        // The wheel fields must be read before the crank fields, or every later read would start
        // at the wrong byte.
        if (hasWheelRevs) {
            mWheelRevs = d.uint32();
            mWheelRevsTicks_1_1024Sec = d.uint16();
        } else {
            mWheelRevs = null;
            mWheelRevsTicks_1_1024Sec = null;
        }

        if (hasCrankRevs) {
            mCrankRevs = d.uint16();
            mCrankRevsTicks_1_1024Sec = d.uint16();
        } else {
            mCrankRevs = null;
            mCrankRevsTicks_1_1024Sec = null;
        }
    }

    @Override
    public int getCrankRevs() {
        // The mask keeps only the low 16 bits, the width of the wire counter.
        if (mCrankRevs != null) return (mCrankRevs & 0xFFFF);
        return -1;
    }

    @Override
    public int getCrankRevsTickRolloverMs() {
        // A 16-bit tick counter running at 1024 ticks per second wraps after 65536 / 1024 = 64
        // seconds.
        return 64 * 1000;
    }

    @Override
    public int getCrankRevsTicks() {
        if (mCrankRevsTicks_1_1024Sec != null) return mCrankRevsTicks_1_1024Sec;
        return -1;
    }

    @Override
    public int getCrankRevsTicksPerSecond() {
        // Ticks are 1/1024 of a second
        return 1024;
    }

    @Override
    public long getWheelRevs() {
        // The 32-bit mask matches the width of the wire counter.
        if (mWheelRevs != null) return (mWheelRevs & 0xFFFFFFFFL);
        return -1;
    }

    @Override
    public int getWheelRevsTickRolloverMs() {
        return 64 * 1000;
    }

    @Override
    public int getWheelRevsTicks() {
        if (mWheelRevsTicks_1_1024Sec != null) return mWheelRevsTicks_1_1024Sec;
        return -1;
    }

    @Override
    public int getWheelRevsTicksPerSecond() {
        // Ticks are 1/1024 of a second
        return 1024;
    }

    @Override
    public boolean hasCrankRevs() {
        // Only the count is checked. The value constructor can set a count without a tick time,
        // and in that case getCrankRevsTicks still returns -1.
        return (mCrankRevs != null);
    }

    @Override
    public boolean hasWheelRevs() {
        return (mWheelRevs != null);
    }

    @Override
    public String toString() {
        return "CSCM_Packet" +
               " [crankRevs=" + mCrankRevs +
               ", crankRevsTicks_1_1024Sec=" + mCrankRevsTicks_1_1024Sec +
               ", wheelRevs=" + mWheelRevs +
               ", wheelRevsTicks_1_1024Sec=" + mWheelRevsTicks_1_1024Sec + "]";
    }

}
