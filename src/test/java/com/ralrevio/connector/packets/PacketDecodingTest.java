/*
 * Drives Packet.create with raw values of the cycling speed and cadence, power, running speed and
 * cadence, trainer control point, activity transfer, firmware control point, firmware revision and
 * DFU control point characteristics, and checks each decoded field. In each test a flag or op code
 * byte decides which fields follow. The test then asserts the little-endian values those bytes
 * give, null where a value is refused, or a false success flag where a response reports failure.
 * The power test calls create_CPMM_Packet directly instead of going through a characteristic type.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPE_SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetSummariesPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Decoding rules of characteristic values, through Packet.create as BTLE notifications reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDecodingTest {

    /**
     * Narrows each int to its low byte so that unsigned values such as 0xFE fit the byte array
     * that Packet.create takes.
     */
    private static Packet create(BTLECharacteristic.Type type, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return Packet.create(type, data);
    }

    @Test
    public void speedCadenceFlagsSelectWheelAndCrankFields() {
        CSCM_Packet both = (CSCM_Packet) create(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT,
                0x03, 0x02, 0x00, 0x01, 0x00, 0x00, 0x04, 0x02, 0x01, 0x00, 0x08);
        // Flags 0x03 set both the wheel and crank bits. The wheel count is the four bytes 02 00 01
        // 00, that is 0x00010002, and its event time 00 04 gives 0x0400 = 1024.
        assertEquals(0x10002L, both.getWheelRevs());
        assertEquals(1024, both.getWheelRevsTicks());
        // Crank count and crank time are two bytes each: 02 01 gives 0x0102 and 00 08 gives 2048.
        assertEquals(0x0102, both.getCrankRevs());
        assertEquals(2048, both.getCrankRevsTicks());

        // Crank only: the crank fields follow the flags directly, the wheel reads as absent.
        CSCM_Packet crank = (CSCM_Packet) create(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT,
                0x02, 0x0A, 0x00, 0x00, 0x04);
        assertFalse(crank.hasWheelRevs());
        // An absent wheel count reads as -1, so check hasWheelRevs before using the count.
        assertEquals(-1, crank.getWheelRevs());
        assertEquals(10, crank.getCrankRevs());
        assertEquals(1024, crank.getCrankRevsTicks());
    }

    @Test
    public void powerMeasurementFlagsSelectOptionalFields() {
        // Flags 0x0033: balance (known left), wheel revs, crank revs; power 250 W.
        CPMM_Packet p = Packet.create_CPMM_Packet(new byte[] {0x33, 0x00, (byte) 0xFA, 0x00, 101,
                5, 0, 0, 0, 0x00, 0x08, 3, 0, 0x00, 0x04}, false);
        // Power follows the two flag bytes: 0xFA, 0x00 gives 250 W.
        assertEquals(250, p.getPowerWatts(), 0);
        assertTrue(p.isPowerBalanceKnownLeft());
        // Balance byte 101 is read in half percent, giving 50.5.
        assertEquals(50.5f, p.getPedalPowerBalancePercent(), 0);
        // The wheel count takes four bytes (5) and its time two (0x0800 = 2048), then come crank
        // count 3 and crank time 0x0400 = 1024, two bytes each.
        assertEquals(5, p.getWheelRevs());
        assertEquals(2048, p.getWheelRevsTicksPerSecond());
        assertEquals(3, p.getCrankRevs());
        assertEquals(1024, p.getCrankRevsTicks());
        // The accumulated torque bit is clear in 0x33, so no torque field is read.
        assertFalse(p.hasAccumTorque());
    }

    @Test
    public void runningSpeedCadenceOptionalStrideAndDistance() {
        RSCM_Packet full = (RSCM_Packet) create(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT,
                0x07, 0x00, 0x03, 180, 0x7D, 0x00, 0x39, 0x30, 0x00, 0x00);
        // Flags 0x07 set stride length, total distance and running; speed 0x0300 = 768 in 1/256
        // m/s gives 3.0.
        assertEquals(3.0, full.getSpeedMps(), 0);
        assertEquals(180, full.getInstantaneousCadenceRpm());
        // Stride 0x007D = 125 cm gives 1.25 m, and distance is the four bytes 0x00003039 = 12345
        // tenths of a metre.
        assertEquals(1.25, full.getInstantaneousStrideLengthMeters(), 1e-9);
        assertEquals(12345, full.getTotalDistance_1_10m());
        assertTrue(full.isRunning());

        RSCM_Packet walking = (RSCM_Packet) create(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT,
                0x00, 0x80, 0x01, 90);
        assertFalse(walking.hasStrideLength() || walking.hasTotalDistance() || walking.isRunning());
        // With flags 0x00 only speed and cadence follow: 0x0180 = 384, and 384 / 256 = 1.5 m/s,
        // then cadence 90.
        assertEquals(1.5, walking.getSpeedMps(), 0);
    }

    @Test
    public void trainerControlPointResponsesAndNotifications() {
        // Responses here begin with 0x01, then the op code, then the response code.
        BTLECharacteristic.Type cp = BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT;

        // A successful response carries a status byte before its parameters.
        CPMCPWR_ReadTemperaturePacket temp = (CPMCPWR_ReadTemperaturePacket) create(cp, 0x01, 0x08, 0x01, 0x00, 25);
        // Op 0x08 with response code 0x01; the next byte 0x00 is the status and 25 the
        // temperature.
        assertTrue(temp.success());
        assertEquals(25, temp.getTemperature());

        CPMCPWR_TestOpPacket failed = (CPMCPWR_TestOpPacket) create(cp, 0x01, 0x50, 0x03);
        // Response code 0x03 marks failure but still yields the op's own packet class.
        assertFalse(failed.success());
        // A failed read carries no parameters, and is still reported.
        assertFalse(((CPMCPWR_Packet) create(cp, 0x01, 0x5D, 0x03)).success());
        assertFalse(((CPMCPWR_Packet) create(cp, 0x01, 0x5F, 0x03)).success());

        assertNull(create(cp, 0x01, 0x08, 0x02)); // op code not supported

        CPMCPW_SpindownResultPacket spindown = (CPMCPW_SpindownResultPacket) create(cp,
                0x5A, 0xDC, 0x05, 0x00, 0x7D, 0x07, 0x00);
        // Spindown event 0x5A: the time 0x05DC = 1500 reads as 1.5 s, and the last two bytes give
        // the offset 0x0007 = 7.
        assertEquals(1.5f, spindown.getResultTime(), 1e-6);
        assertEquals(20.0f, spindown.getResultTemp(), 1e-3);
        assertEquals(7, spindown.getResultOffset());

        // A rolling resistance set by another client comes under its own op code, scaled by 10000.
        CPMCPW_SetRollingResistancePacket crr = (CPMCPW_SetRollingResistancePacket) create(cp, 0x44, 50, 0);
        // The coefficient is 50 / 10000 = 0.005.
        assertEquals(0.005f, crr.getRollingResistanceCoefficient(), 1e-6);
    }

    @Test
    public void activityTransferEventsAndResponses() {
        BTLECharacteristic.Type cp = BTLECharacteristic.Type.TICKRX_CONTROL_POINT;

        // Event op 0x65: the byte 7 is the sequence number, and every later byte is the part's
        // data.
        TXCPE_ActivityPartPacket part = (TXCPE_ActivityPartPacket) create(cp, 0xFD, 0x65, 7, 1, 2, 3);
        assertEquals(7, part.getSequenceNumber());
        assertArrayEquals(new byte[] {1, 2, 3}, part.getData());

        // A part with no data ends the transfer.
        TXCPE_SummariesPartPacket last = (TXCPE_SummariesPartPacket) create(cp, 0xFD, 0x64, 8);
        assertEquals(8, last.getSequenceNumber());
        // With only a sequence number present, the data is null, not an empty array.
        assertNull(last.getData());

        // Response op 0x29 with response code 0x01; the bytes after it give a summary count of 3.
        TXCPR_GetSummariesPacket header = (TXCPR_GetSummariesPacket) create(cp, 0xFE, 0x29, 0x01, 0, 3, 0);
        assertEquals(3, header.getSummaryCount());

        assertNull(create(cp, 0xFE, 0x29, 0x09)); // unknown response code
        assertNull(create(cp, 0x12)); // neither event nor response
    }

    @Test
    public void firmwareControlPointResponses() {
        BTLECharacteristic.Type fcp = BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT;

        // 0x80 is read unsigned; an unknown response code counts as failure.
        assertTrue(((FCPR_GoToDfuModePacket) create(fcp, 0x01, 0x80, 0x01)).successfull());
        // 0x0F is not a known response code, so successfull is false.
        assertFalse(((FCPR_EndTransferPacket) create(fcp, 0x01, 0x07, 0x0F)).successfull());

        // Init op 0x03 succeeds, then one encryption byte 0x01 and then bootloader command version
        // 5.
        FCPR_InitDataTansferPacket init = (FCPR_InitDataTansferPacket) create(fcp, 0x01, 0x03, 0x01, 0x01, 0x05);
        assertTrue(init.isSupportsEncryption() && init.isBootloaderCommandVersionKnown());
        assertEquals(5, init.getBootloaderCommandVersion());
        // Without the trailing bytes, both extras report unknown rather than a default value.
        FCPR_InitDataTansferPacket shortInit = (FCPR_InitDataTansferPacket) create(fcp, 0x01, 0x03, 0x01);
        assertFalse(shortInit.isSupportsEncryptionKnown() || shortInit.isBootloaderCommandVersionKnown());

        // The side suffix of the firmware revision (0x2A26) is taken off in either case.
        FirmwareRevisionPacket revision = (FirmwareRevisionPacket) create(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV,
                '1', '.', '4', '.', '2', '.', 'B');
        // "1.4.2.B" gives the B side, and the name without ".B".
        assertEquals(FirmwareLocation.B_SIDE, revision.getCurrentFirmwareLocation());
        assertEquals("1.4.2", revision.getFirmwareRevisionName());

        DFU4CPR_ValidateFirmwarePacket validate = (DFU4CPR_ValidateFirmwarePacket) create(
                BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT, 0x10, 0x04, 0x05);
        // For this validate response the third byte, 0x05, maps to CRC_ERROR.
        assertEquals(DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR, validate.getRspCode());
    }
}
