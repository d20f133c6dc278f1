/*
 * Checks that CodedValueAccumulator adds up the deltas of a counter that wraps at 65536, ignores a
 * repeated value and refuses a wrap size that is not a field size.
 */
package com.ralrevio.connector.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Revolution counts wrap at their field's size (speed, cadence and power readings rest on this). */
public class CodedValueAccumulatorTest {

    @Test
    public void accumulatesAcrossRollover() {
        // Starts at count 65530 at time 0, with a two-byte wrap.
        CodedValueAccumulator acc = new CodedValueAccumulator(65530, 0, CodedValueAccumulator.ROLLOVER_TWO_BYTES);
        assertTrue(acc.registerValue(65535, 1000));
        // Going from 65535 to 4 wraps: 4 + 65536 - 65535 = 5, so the total is 5 + 5 = 10.
        assertTrue(acc.registerValue(4, 2000));
        assertEquals(10, acc.getAccumulatedValue());
        assertEquals(5, acc.getLastDelta());
        // An unchanged value returns false and keeps the last change time at 2000.
        assertFalse(acc.registerValue(4, 3000));
        assertEquals(2000, acc.getLastChangeTimeMs());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsRolloverThatIsNoFieldSize() {
        new CodedValueAccumulator(0, 0, 1000);
    }
}
