/*
 * Decodes the ANT tyre-pressure main data page into an immutable packet that holds a location
 * code, an alarm code and a pressure in N/m². The static create reads a fixed byte layout from the
 * Decoder and splits the first byte into two nibbles. It maps each nibble onto the codes this
 * class stores, then converts the signed millibar reading. Decoding failures are logged and
 * returned as null.
 */
package com.ralrevio.connector.packets.tyrepressure;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.crux.sensor.CruxSensorLocation;
import com.ralrevio.crux.sensor.CruxTyrePressureAlarmState;

public class ANTTyrePressureMainPacket extends ANTTyrePressurePacket implements TyrePressure.Data {

    @NonNull
    private static final String TAG = "ANTTyrePressureMainPacket";

    private final int mAlarm;

    private final int mLocation;

    /**
     * Pressure in N/m², or -1.0 when the raw reading was negative.
     */
    private final double mPressure_N_m2;

    public ANTTyrePressureMainPacket(int location, int alarm, double pressure_n_m2) {
        super(Type.ANTTyrePressureMainPacket);

        mLocation = location;
        mAlarm = alarm;
        mPressure_N_m2 = pressure_n_m2;
    }

    @Override
    public double getPressure() {
        return mPressure_N_m2;
    }

    @Override
    public String toString() {
        return "ANTTyrePressureMainPacket [" +
                CruxSensorLocation.toString(mLocation) + " " +
                CruxTyrePressureAlarmState.toString(mAlarm) + " " +
                mPressure_N_m2 + ']';
    }

    public static @Nullable
    ANTTyrePressureMainPacket create(@NonNull Decoder d) {
        try {
            // The low nibble of this first byte carries the ANT location and the high nibble
            // carries the alarm bits. The page byte has already been consumed by
            // ANTTyrePressurePacket.create.
            final int msbLocAlarm = d.uint8();
            // The next four bytes are not used
            d.uint8();
            d.uint8();
            d.uint8();
            d.uint8();
            final int pressureMBar = d.sint16();

            // Example: a first byte of 0x21 gives location 1 and alarm 2, which the switches below
            // turn into loc 4 and alarm 2.
            final int antLoc = msbLocAlarm & 0x0F;
            final int antAlarms = msbLocAlarm >> 4;

            final int loc;

            // Only ANT locations 1 and 2 map to distinct codes (4 and 12); every other nibble,
            // including 0, falls to 255.
            switch (antLoc) {
                case 0:
                    loc = 255;
                    break;
                case 1:
                    loc = 4;
                    break;
                case 2:
                    loc = 12;
                    break;
                case 3:
                    loc = 255;
                    break;
                case 4:
                    loc = 255;
                    break;
                case 5:
                    loc = 255;
                    break;
                case 6:
                    loc = 255;
                    break;
                case 7:
                    loc = 255;
                    break;
                case 8:
                    loc = 255;
                    break;
                case 9:
                    loc = 255;
                    break;
                case 0xA:
                    loc = 255;
                    break;
                default:
                    loc = 255;
                    break;
            }

            final int alarm;
            // Alarm nibbles 0 to 2 pass through unchanged, and any higher value collapses into 3.
            switch (antAlarms) {
                case 0:
                    alarm = 0;
                    break;
                case 1:
                    alarm = 1;
                    break;
                case 2:
                    alarm = 2;
                    break;
                default:
                    alarm = 3;
                    break;
            }

            final double pressure_n_m2;
            // A negative reading is not converted and -1.0 is stored instead, so a negative
            // pressure from getPressure means no reading.
            if (pressureMBar >= 0) {
                pressure_n_m2 = Pressure.convertMillibarToNewtonPerMeterSquared(pressureMBar);
            } else {
                pressure_n_m2 = -1.0;
            }

            return new ANTTyrePressureMainPacket(loc, alarm, pressure_n_m2);

        } catch (Exception e) {
            // Any exception raised while reading or converting is logged here, and the method then
            // returns null.
            Log.e(TAG, "Exception", e);
        }
        return null;
    }
}
