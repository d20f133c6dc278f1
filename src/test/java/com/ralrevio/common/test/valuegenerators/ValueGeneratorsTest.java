/*
 * Checks the simulated value generators and the conversion between power and torque against
 * numbers worked out by hand.
 */
package com.ralrevio.common.test.valuegenerators;

import static org.junit.Assert.assertEquals;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;

import org.junit.Test;

/** The generators feed the SIM sensors; Power.asTorque feeds the torque a power meter reports. */
public class ValueGeneratorsTest {

    @Test
    public void rateAccumulatorIntegratesTheRateOverTime() {
        // Speed ramps from 0 to 10 m/s over 10 s, then holds: distance is the area under it.
        RateAccumGenerator distance = new RateAccumGenerator(new LinearValueGenerator(0, 0, 10000, 10));
        distance.next(0);
        assertEquals(0, distance.getTotalEvents(), 0);
        distance.next(10000);
        // The ramp is a triangle, 0.5 × 10 s × 10 m/s = 50 m. The next 10 s at a steady 10 m/s add
        // the 100 checked as the delta, for 150 in total.
        assertEquals(50, distance.getTotalEvents(), 1e-9);
        distance.next(20000);
        assertEquals(100, distance.getDeltaEvents(), 1e-9);
        assertEquals(150, distance.getTotalEvents(), 1e-9);
        assertEquals(10, distance.getRateEps(), 0);
    }

    @Test
    public void wavesSpanTheirRangeOverTheirPeriod() {
        SineWaveGenerator hr = new SineWaveGenerator(100, 200, 60000);
        assertEquals(150, hr.get(0), 1e-9);
        // Period 60000 ms starts at the midpoint 150, reaches the maximum 200 a quarter period in
        // (15000) and the minimum 100 at three quarters (45000).
        assertEquals(200, hr.get(15000), 1e-9);
        assertEquals(100, hr.get(45000), 1e-9);
        TriangeWaveGenerator tri = new TriangeWaveGenerator(0, 10, 4);
        // Period 4 from 0 to 10: time 2 is the peak, 10. Time 7 is 3 into the second period,
        // halfway down, so 5.
        assertEquals(10, tri.get(2), 0);
        assertEquals(5, tri.get(7), 0);
    }

    @Test
    public void powerAndTorqueConvertThroughAngularSpeed() {
        AngularSpeed tenRadPerSec = AngularSpeed.fromRadPerSec(10);
        // Torque is power divided by angular speed, 200 W / 10 rad/s = 20 N·m; fromTorque
        // multiplies back to 200 W.
        assertEquals(20, Power.fromWatts(200).asTorque(tenRadPerSec).asNewtonMeters(), 1e-9);
        assertEquals(200, Power.fromTorque(Power.fromWatts(200).asTorque(tenRadPerSec), tenRadPerSec).asWatts(), 1e-9);
    }
}
