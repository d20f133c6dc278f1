/*
 * Drives the heart-rate, speed/cadence, crank-speed and power helpers directly, without a device,
 * through one HelperHost. Bytes go in through HelperHost.receive as the device would pass them, or
 * as ready-made packets that carry their own times. Each test checks the decoded data, which
 * samples are dropped, the integrated totals, and which capabilities the helper announced once the
 * main looper has been idled.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.conn.characteristics.HelperHost.idle;
import static com.ralrevio.connector.conn.characteristics.HelperHost.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.packets.CrankSpeedPacket;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The heart-rate, speed/cadence and power helpers decoding measurement
 * characteristics the test writes (and crank-speed packets, as ANT power meters give them).
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateAndCyclingHelpersTest {

    /**
     * Every helper in this class sees this product type.
     */
    private final HelperHost host = new HelperHost(ProductType.WAHOO_BLUEHR);

    @Test
    public void heartRateDropsOutOfRangeAndIntegratesBeats() {
        HRM_Helper hrm = new HRM_Helper(host);
        List<Integer> heard = new ArrayList<>();
        // Records each bpm delivered, and -1 for a reset, in call order.
        hrm.addListener(new Heartrate.Listener() {
            @Override
            public void onHeartrateData(Heartrate.Data data) {
                heard.add(data.getHeartrateBpm());
            }

            @Override
            public void onHeartrateDataReset() {
                heard.add(-1);
            }
        });

        // Flags 0x00 put the value in one byte; neither 0 nor 230 is kept, and nothing is
        // announced.
        receive(hrm, Type.HEARTRATE_MEASUREMENT, 0x00, 0);    // 0 bpm: no contact
        receive(hrm, Type.HEARTRATE_MEASUREMENT, 0x00, 230);  // out of range
        assertNull(hrm.getHeartrateData());
        assertEquals(Collections.emptyList(), host.detected);

        // Flags 0x01: the value spans two bytes, 60 then 0, which is 60 little-endian.
        receive(hrm, Type.HEARTRATE_MEASUREMENT, 0x01, 60, 0); // 16-bit value
        assertEquals(60, hrm.getHeartrateData().getHeartrateBpm());
        idle();
        assertEquals(Collections.singletonList(CapabilityType.Heartrate), host.detected);

        // A minute later (the packets carry their reception time) the strap reads 120.
        long t0 = hrm.getHeartrateData().getTimeMs();
        // A packet built directly sets its own time, here 60 000 ms after the first, and the
        // integration uses that time.
        hrm.processPacket(new HRM_Packet(120, t0 + 60_000));
        Heartrate.Data data = hrm.getHeartrateData();
        assertEquals(120, data.getHeartrateBpm());
        assertEquals(90, data.getAccumulatedBeats(), 0.01); // trapezoid: (60 + 120) / 2 over a minute
        assertEquals(90, data.getAvgHeartrate().asEventsPerMinute(), 0.01);

        // Once the looper runs, the listener has heard both readings and then the reset as -1.
        hrm.resetHeartrateData();
        idle();
        assertEquals(List.of(60, 120, -1), heard);
    }

    @Test
    public void speedCadenceUnwrapsCountersAndDropsSpikes() {
        CSCM_Helper csc = new CSCM_Helper(host);
        // flags 0x03: wheel revs (uint32) and time, crank revs (uint16) and time, in 1/1024 s
        receive(csc, Type.CYC_SPEED_CADENCE_MEASUREMENT, 0x03, 0xE8, 0x03, 0, 0, 0, 0, 0xFF, 0xFF, 0, 0);
        assertEquals(0, csc.getCrankRevsData().getCrankSpeed().asRpm(), 0); // first sample: baseline only
        // A baseline sample alone announces nothing.
        idle();
        assertEquals(Collections.emptyList(), host.detected);

        // One second later: 2 wheel revs, and the crank count wrapped from 65535 to 0 (1 rev).
        receive(csc, Type.CYC_SPEED_CADENCE_MEASUREMENT, 0x03, 0xEA, 0x03, 0, 0, 0x00, 0x04, 0x00, 0x00, 0x00, 0x04);
        assertEquals(120, csc.getWheelRevsData().getWheelSpeed().asRpm(), 0.001);
        assertEquals(2, csc.getWheelRevsData().getAccumulatedWheelRevs());
        assertEquals(csc.getWheelRevsData().getTimeMs(), csc.getWheelRevsData().getDeviceTimeMs());
        assertEquals(60, csc.getCrankRevsData().getCrankSpeed().asRpm(), 0.001);
        assertEquals(1, csc.getCrankRevsData().getAccumulatedCrankRevs());

        // 10 crank revs in half a second (1200 rpm) is a spike: dropped, the last data stays.
        receive(csc, Type.CYC_SPEED_CADENCE_MEASUREMENT, 0x02, 0x0A, 0x00, 0x00, 0x06);
        assertEquals(60, csc.getCrankRevsData().getCrankSpeed().asRpm(), 0.001);
        idle();
        // Crank revolutions are announced before wheel revolutions.
        assertEquals(List.of(CapabilityType.CrankRevs, CapabilityType.WheelRevs), host.detected);
    }

    @Test
    public void crankSpeedIsIntegratedIntoRevolutions() {
        // Power meters that report cadence as a rate (ANT+ crank speed) go through CrankSpeedHelper.
        CrankSpeedHelper crank = new CrankSpeedHelper(host);
        // Time in ms, then rpm, going by the assertions below: 60 rpm at 1 000, then 90 rpm at 61
        // 000.
        crank.processPacket(new CrankSpeedPacket(1_000, 60));
        crank.processPacket(new CrankSpeedPacket(61_000, 90));
        assertEquals(90, crank.getCrankRevsData().getCrankSpeed().asRpm(), 0);
        // (60 + 90) / 2 rpm over one minute gives 75 revolutions, and the period is 61 000 - 1
        // 000.
        assertEquals(75, crank.getCrankRevsData().getAccumulatedCrankRevs()); // 60 to 90 rpm over a minute
        assertEquals(60_000, crank.getCrankRevsData().getAccumulationPeriodMs());
        assertEquals(61_000, crank.getCrankRevsData().getDeviceTimeMs());
        idle();
        assertEquals(List.of(CapabilityType.CrankRevs), host.detected);
    }

    @Test
    public void powerMeterIntegratesWorkOverCrankTime() {
        CPMM_Helper cpmm = new CPMM_Helper(host);
        // flags 0x0021: pedal power balance (1/2 %), crank revs and time (1/1024 s)
        receive(cpmm, Type.CYC_POWER_METER_MEASUREMENT, 0x21, 0x00, 200, 0, 104, 10, 0, 0, 0);
        // 0x012C is 300 W; crank count 11 at 0x0400 = 1024, which is one revolution in one second.
        receive(cpmm, Type.CYC_POWER_METER_MEASUREMENT, 0x21, 0x00, 0x2C, 0x01, 104, 11, 0, 0x00, 0x04);

        assertEquals(300, cpmm.getBikePowerData().getPowerWatts(), 0);
        assertEquals(1000, cpmm.getBikePowerData().getAccumulationPeriodMs());
        assertEquals(250, cpmm.getBikePowerData().getAccumulatedWorkJoules(), 0.001); // 200 W to 300 W over 1 s
        assertEquals(52, cpmm.getBikePedalPowerBalanceData().getPedalPowerBalancePercent(), 0);
        assertEquals(60, cpmm.getCrankRevsData().getCrankSpeed().asRpm(), 0.001);
        idle();
        assertEquals(List.of(CapabilityType.BikePower, CapabilityType.BikePedalPowerBalance,
                CapabilityType.CrankRevs), host.detected);
    }
}
