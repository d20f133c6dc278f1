/*
 * Holds one pressure and temperature sample, built either from values with a timestamp or decoded
 * from a payload led by a flags byte. In the flags byte, bit 0 marks pressure and bit 1 marks
 * temperature. An absent reading stays null, so callers must check before unboxing.
 */
package com.ralrevio.connector.packets.dwe;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class DWE_Packet extends Packet {

    private final Double pressure;  // N/m^2
    private final Double temperature;  // degC

    public DWE_Packet(long timeMs, Double pressureNpM2, Double temperatureDegC) {
        super(Type.DWE_Packet, timeMs);
        pressure = pressureNpM2;
        temperature = temperatureDegC;
    }

    public DWE_Packet(Decoder decoder) {
        super(Type.DWE_Packet);

        int flags = decoder.uint8();

        boolean hasPressure = (flags & 0x01) > 0;
        boolean hasTemperature = (flags & 0x02) > 0;

        if (hasPressure) {
            // Pressure is an unsigned 24-bit value in hundredths. For example, raw 10132500 gives
            // 101325.0.
            pressure = (float) (decoder.uint24()) / 100.0;
        } else {
            pressure = null;
        }

        if (hasTemperature) {
            int i = decoder.uint16();
            // Converts the unsigned 16-bit read into two's complement. For example, raw 65036
            // becomes -500, which gives -5.0.
            if (i > 32767) i -= 65536; // signed
            temperature = (float) i / 100.0;
        } else {
            temperature = null;
        }
    }

    public Double getPressure() {
        return pressure;
    }

    public Double getTemperature() {
        return temperature;
    }

    @Override public String toString() {
        return "DWE_Packet [pressure=" + pressure + ", temperature=" + temperature + "]";
    }
}
