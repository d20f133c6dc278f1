/*
 * Feeds raw values of the fitness-equipment state, program name, measurement and user-data control
 * point characteristics, and of the fan control point, into Packet.create, then checks the typed
 * packet each one yields, or null where a value is refused. Every test builds its bytes with the
 * create helper, casts the result to the packet class chosen by the characteristic type and the
 * leading bytes, and reads the decoded fields. On the control points, 0xFD leads an event and 0xFE
 * a response. An op code follows, then a response code or the event's fields, with multi-byte
 * fields little-endian.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement.FEMeasurementDataType;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.hcp.HCPE_FanSpeedPacket;
import com.ralrevio.connector.packets.hcp.HCPR_GetModePacket;
import com.ralrevio.connector.packets.hcp.HCPR_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Decoding rules of the fitness-equipment characteristics and of the fan control point, through
 * Packet.create as BTLE notifications reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class FitnessEquipmentPacketsTest {

    /**
     * Takes the bytes as ints so that values above 0x7F need no casts; each one is narrowed to its
     * low eight bits, so 0xFE is stored as the Java byte -2.
     */
    private static Packet create(BTLECharacteristic.Type type, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return Packet.create(type, data);
    }

    @Test
    public void stateCodesAndNames() {
        // State byte 0x0B decodes to the warm-up code, whose simple grouping is ACTIVE; 0x03 maps
        // to no named code and reads as UNKNOWN, not null.
        FEState.FEStateCode warmUp = ((GCStatePacket) create(BTLECharacteristic.Type.GYMCONN_FE_STATE, 0x0B)).getFEState();
        assertEquals(FEState.FEStateCode.INUSE_WARM_UP, warmUp);
        assertEquals(FEState.FEStateCodeSimple.ACTIVE, warmUp.getFEStateCodeSimple());
        assertEquals(FEState.FEStateCode.UNKNOWN,
                ((GCStatePacket) create(BTLECharacteristic.Type.GYMCONN_FE_STATE, 0x03)).getFEState());

        // Zero padding after the name is dropped.
        assertEquals("Hills", ((GCProgramNamePacket) create(BTLECharacteristic.Type.GYMCONN_FE_PROGRAM_NAME,
                'H', 'i', 'l', 'l', 's', 0, 0)).getFEProgramName());
    }

    @Test
    public void measurementFlagsSelectFieldsInBitOrder() {
        // Flag byte 0: flag byte 1 follows, first and last packet, elapsed time. Flag byte 1:
        // heart rate, speed, cadence.
        GCMeasurementPacket m = (GCMeasurementPacket) create(BTLECharacteristic.Type.GYMCONN_FE_MEASUREMENT,
                0x71, 0x19, 90, 0, 150, 0xF6, 0x09, 0x89, 0x03);
        // Both the first-packet and last-packet flags are set, so this one notification holds the
        // whole measurement.
        assertTrue(m.isPacketStart() && m.isPacketEnd());
        // Fields follow the two flag bytes in flag-bit order; elapsed time is the two
        // little-endian bytes 90, 0, giving 90 s.
        assertEquals(90, ((TimePeriod) m.getValue(FEMeasurementDataType.ELAPSED_WORKOUT_TIME)).asSeconds(), 0);
        // Heart rate takes the single next byte, 150.
        assertEquals(150, m.getValue(FEMeasurementDataType.HEARTRATE_BPM));
        // Speed is 0xF6, 0x09, that is 0x09F6 = 2550, read in hundredths of km/h as 25.5.
        assertEquals(25.5, ((Speed) m.getValue(FEMeasurementDataType.SPEED)).asKilometersPerHour(), 1e-9);
        // Cadence is 0x0389 = 905, read in tenths as 90.5; this uses up all nine bytes, leaving
        // none for unflagged fields.
        assertEquals(90.5, ((Rate) m.getValue(FEMeasurementDataType.CADENCE)).asEventsPerMinute(), 1e-9);
        // The power flag bit is clear, so no value is stored for it.
        assertFalse(m.hasValue(FEMeasurementDataType.POWER));
    }

    @Test
    public void userDataControlPointIssueFetch() {
        // Responses here are 0xFE, op code, response code; events are 0xFD, op code, fields.
        BTLECharacteristic.Type udcp = BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT;

        // The upload-issues response with response code 0x01 counts as success.
        assertTrue(((GCUDCPR_UploadIssuesPacket) create(udcp, 0xFE, 0x33, 0x01)).success());
        assertNull(create(udcp, 0xFE, 0x34, 0x09)); // unknown response code
        // Refused user data and upload requests carry no finish code or item: still reported.
        assertFalse(((GCUDCPR_Packet) create(udcp, 0xFE, 0x01, 0x02)).success());
        assertFalse(((GCUDCPR_Packet) create(udcp, 0xFE, 0x1F, 0x04)).success());

        // Issue 2 at item 0x0102 (length 4): type 0x16 lies in the 21-30 band, fatal, and a value
        // range in thousandths.
        GCUDCPE_UploadIssuesPacket fetched = (GCUDCPE_UploadIssuesPacket) create(udcp, 0xFD, 0x29, 2,
                0x02, 0x01, 4, 0x16, 1, 0x03, 0xD0, 0x07, 0, 0, 0x88, 0x13, 0, 0);
        // Event 0x29 carries the issue index first, here 2.
        assertEquals(2, fetched.getIssueIndex());
        FEUserDataControlPoint.FEUploadItemIssue issue = fetched.getUploadItemIssue();
        // The location index is the little-endian pair 0x02, 0x01, giving 0x0102.
        assertEquals(0x0102, issue.getIssueLocationDataIndex());
        // Type byte 0x16 is 22, which the simple grouping places under unrecognized parameter or
        // syntax.
        assertEquals(FEUserDataControlPoint.FEUploadIssueTypeSimple.UNRECOGNIZED_PARAMETER_OR_SYNTAX,
                issue.getUploadIssueTypeSimple());
        assertEquals(FEUserDataControlPoint.FEIssueLevel.FATAL, issue.getIssueLevel());
        // Each bound is four little-endian bytes: 0x07D0 = 2000 and 0x1388 = 5000 thousandths,
        // read as 2 and 5.
        assertEquals(Integer.valueOf(2), issue.getAdditionalInfoMinimumValue());
        assertEquals(Integer.valueOf(5), issue.getAdditionalInfoMaximumValue());

        GCUDCPE_UploadIssuesPacket done = (GCUDCPE_UploadIssuesPacket) create(udcp, 0xFD, 0x2A, 0x01);
        // Event 0x2A's single byte 0x01 selects the complete-with-failure type.
        assertEquals(GCUDCPE_UploadIssuesPacket.UploadIssuesPacketType.COMPLETE_FAIL, done.getUploadIssuesPacketType());
        assertNull(create(udcp, 0xFD, 0x2A, 0x02)); // a fetch error byte of 2 would read as ISSUE
    }

    @Test
    public void fanEventsAndResponses() {
        BTLECharacteristic.Type hcp = BTLECharacteristic.Type.WAHOO_HEADWIND_CONTROL_POINT;

        // The fan speed event 0x01 carries the percentage as one byte, 60.
        assertEquals(60, ((HCPE_FanSpeedPacket) create(hcp, 0xFD, 0x01, 60)).getFanSpeedPercent(), 0);

        // Get-mode response: op 0x03, response code 0x01 for success, then the mode byte 2.
        HCPR_GetModePacket mode = (HCPR_GetModePacket) create(hcp, 0xFE, 0x03, 0x01, 2);
        assertTrue(mode.success());
        assertEquals(2, mode.getMode());
        // Response code 0x04 still yields a get-mode packet, only with success false.
        assertFalse(((HCPR_GetModePacket) create(hcp, 0xFE, 0x03, 0x04, 0)).success());
        for (int op = 0x01; op <= 0x06; op++) { // a failure answer carries no value, and is still reported
            assertFalse(((HCPR_Packet) create(hcp, 0xFE, op, 0x02)).success());
        }

        assertNull(create(hcp, 0x10, 0x03)); // neither event nor response
    }
}
