/*
 * Feeds hand-built characteristic values straight into the running-sensor helpers and checks both
 * the decoded values and the capabilities the helpers announce. receive hands a helper the bytes
 * as if they were read from the named characteristic, so no connection is needed. Every helper in
 * a test shares one HelperHost, whose detected list is read after idle() to check which
 * capabilities were announced and in what order.
 */
package com.ralrevio.connector.conn.characteristics;

import static com.ralrevio.connector.conn.characteristics.HelperHost.idle;
import static com.ralrevio.connector.conn.characteristics.HelperHost.receive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.DeviceTap.TapType;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The footpod helper (0x2A53) and the motion-analysis and tap helpers (0xE00E)
 * decoding characteristics the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningHelpersTest {

    /**
     * One host for every helper in a test, so detected holds the capabilities of all of them
     * together.
     */
    private final HelperHost host = new HelperHost(ProductType.WAHOO_TICKR_X);

    @Test
    public void footpodDecodesSpeedCadenceStrideAndWrappedDistance() {
        RSCM_Helper rscm = new RSCM_Helper(host);
        // flags 0x03: stride and total distance present; speed 1/256 m/s, cadence, stride 1/100 m,
        // distance 1/10 m just below the 32-bit wrap
        receive(rscm, Type.RUN_SPEED_CADENCE_MEASUREMENT, 0x03, 0x00, 0x03, 180, 105, 0, 0xF0, 0xFF, 0xFF, 0xFF);
        // Speed 0x0380 = 896/256 = 3.5 m/s, stride 110 hundredths = 1.10 m, and distance 0x0A
        // after 0xFFFFFFF0, which is 16 tenths to the wrap plus 10, giving 26 tenths.
        receive(rscm, Type.RUN_SPEED_CADENCE_MEASUREMENT, 0x03, 0x80, 0x03, 182, 110, 0, 0x0A, 0, 0, 0);

        assertEquals(3.5, rscm.getRunSpeedData().getSpeed().asMetersPerSecond(), 0);
        assertEquals(182, rscm.getRunStepRateData().getStepRate().asEventsPerMinute(), 0);
        assertEquals(1.10, rscm.getRunStrideData().getStrideLength().asMeters(), 1e-9);
        assertEquals(2.6, rscm.getRunDistanceData().getAccumulatedDistance().asMeters(), 1e-9); // 26 tenths across the wrap
        assertNull(rscm.getRunStepsData()); // 0x2A53 carries no step count
        idle();
        // Listed in order of first announcement; each appears once even though two packets were
        // decoded.
        assertEquals(List.of(CapabilityType.RunStepRate, CapabilityType.RunSpeed, CapabilityType.RunStride,
                CapabilityType.RunDistance), host.detected);
    }

    @Test
    public void footpodResetBeforeAnyDataStartsFromTheFirstPacket() {
        RSCM_Helper rscm = new RSCM_Helper(host);
        // Resets before any packet has been decoded; the next packet then serves as the start.
        rscm.resetRunDistanceData();
        rscm.resetRunSpeedData();
        rscm.resetRunStepRateData();
        rscm.resetRunStepsData();

        // Flags 0x02 give total distance without stride; speed 0x0300 = 768/256 = 3.0 m/s.
        receive(rscm, Type.RUN_SPEED_CADENCE_MEASUREMENT, 0x02, 0x00, 0x03, 180, 0x0A, 0, 0, 0);
        assertEquals(3.0, rscm.getRunSpeedData().getSpeed().asMetersPerSecond(), 0);
        // The first distance after the reset becomes the baseline, so the 10 tenths in the packet
        // count as 0 m.
        assertEquals(0, rscm.getRunDistanceData().getAccumulatedDistance().asMeters(), 0);
    }

    @Test
    public void motionAnalysisGivesDynamicsSmoothnessAndTaps() {
        MAM_Helper mam = new MAM_Helper(host.app(), host);
        DT_Helper taps = new DT_Helper(host);
        // The runner's speed comes from another source, 3 m/s now.
        mam.enableSmoothness(new SpeedProvider() {
            @Override
            public void addListener(SpeedProvider.Listener listener) {
            }

            @Override
            public void removeListener(SpeedProvider.Listener listener) {
            }

            @Override
            public SpeedProvider.Data getSpeedData() {
                return new SpeedProvider.Data(System.currentTimeMillis(), Speed.fromMetersPerSecond(3));
            }
        });

        // flags 0x07 (tap count, ground contact ms, vertical oscillation mm), time 1/1024 s,
        // motion count, then X, Y, Z jerk as uint24 counters
        int[] first = {0x07, 0, 0, 250, 0xE8, 0x03, 0, 0xD0, 0x07, 0, 0xB8, 0x0B, 0, 5, 0xE8, 0x03, 0xF4, 0x01};
        // One second later: 10 more motions (the count wrapped), 3000 and 4000 more X and Z jerk,
        // 2 more taps, 2000 ms more ground contact and 800 mm more oscillation.
        int[] second = {0x07, 0x00, 0x04, 4, 0xA0, 0x0F, 0, 0xD0, 0x07, 0, 0x58, 0x1B, 0, 7, 0xB8, 0x0B, 0x14, 0x05};
        for (int[] bytes : new int[][] {first, second}) {
            // The same bytes go to both helpers, since motion analysis and taps read one
            // characteristic.
            receive(mam, Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE, bytes);
            receive(taps, Type.TICKRX_MOTION_ANALYSIS_CUMULATIVE, bytes);
        }

        RunMotion.Data motion = mam.getRunMotionData();
        // The motion count went from 250 to 4, which across an 8-bit wrap is 10.
        assertEquals(10, motion.getMotionCount());
        // 10 motions in the 1024/1024 s between the packets is 600 a minute.
        assertEquals(600, motion.getStepRate().asEventsPerMinute(), 1e-6);
        // Powers are jerk deltas per motion: X (4000 − 1000) / 10 = 300, Y unchanged, Z (7000 −
        // 3000) / 10 = 400.
        assertEquals(300, motion.getMotionPowerX(), 0);
        assertEquals(0, motion.getMotionPowerY(), 0);
        assertEquals(400, motion.getMotionPowerZ(), 0);
        // Ground contact rose 3000 − 1000 = 2000 ms over 10 motions; oscillation rose 1300 − 500 =
        // 800 mm, which likewise gives 80.
        assertEquals(200, motion.getAvgGroundContactTime().asMilliseconds());
        assertEquals(80, motion.getAvgVerticalOscillation().asMillimeters(), 1e-9);

        // A jerk of 500 per step at 3 m/s scores 100 / (1 + 500 / 3000) = 85.7 %: good (2).
        RunSmoothness.Data smoothness = mam.getRunSmoothnessData();
        assertEquals(85.714, smoothness.getSmoothness(), 0.001);
        assertEquals(2, smoothness.getColor());

        // The tap count went from 5 to 7 and is reported as 2 double taps; no single taps were
        // decoded, so that type stays null.
        assertEquals(2, taps.getDeviceTapData(TapType.DOUBLE).getAccumulatedTaps());
        assertNull(taps.getDeviceTapData(TapType.SINGLE));
        idle();
        assertEquals(List.of(CapabilityType.DeviceTap, CapabilityType.RunMotion, CapabilityType.RunSmoothness),
                host.detected); // taps register on the first count, motion on the first delta
    }
}
