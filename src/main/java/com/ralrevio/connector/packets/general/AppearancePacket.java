/*
 * Decodes a single 16-bit appearance code from a Decoder and keeps it as a plain int. Decoding
 * never checks the value against the named codes in AppearanceType, so any 16-bit number, listed
 * or not, is stored and returned unchanged. toString prints the raw number in decimal, so GEN_HRM
 * appears as 832 rather than 0x0340.
 */
package com.ralrevio.connector.packets.general;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppearancePacket extends Packet {

    /**
     * Named appearance codes. The generic codes are multiples of 0x40, and each specific variant
     * adds a small offset to its generic code. For example, HRM_BELT 0x0341 is GEN_HRM 0x0340 plus
     * 1, so value >> 6 gives the category shared by a generic code and its variants (0x0341 >> 6 =
     * 13 = 0x0340 >> 6).
     */
    public static class AppearanceType {
        public static final int UNKNOWN = 0x0000;
        public static final int GEN_PHONE = 0x0040;
        public static final int GEN_COMPUTER = 0x0080;
        public static final int GEN_WATCH = 0x00C0;
        public static final int WAT_SPORTS = 0x00C1;
        public static final int GEN_CLOCK = 0x0100;
        public static final int GEN_DISP = 0x0140;
        public static final int GEN_REMOTE = 0x0180;
        public static final int GEN_EYEGLASS = 0x01C0;
        public static final int GEN_TAG = 0x0200;
        public static final int GEN_KEYRING = 0x0240;
        public static final int GEN_MEDIA = 0x0280;
        public static final int GEN_BARCODE = 0x02C0;
        public static final int GEN_THERMOMETER = 0x0300;
        public static final int THERMO_EAR = 0x0301;
        public static final int GEN_HRM = 0x0340;
        public static final int HRM_BELT = 0x0341;
        public static final int GEN_BLOOD_PRESSURE = 0x0380;
        public static final int BLOOD_PRESSUE_ARM = 0x0381;
        public static final int BLOOD_PRESSURE_WRITST = 0x0382;
        public static final int HID = 0x03C0;
        public static final int KEYBOARD = 0x03C1;
        public static final int MOUSE = 0x03C2;
        public static final int JOYSTICK = 0x03C3;
        public static final int GAMEPAD = 0x03C4;
        public static final int DIGITIZER_TABLET = 0x03C5;
        public static final int CARD_READER = 0x03C6;
        public static final int DIGITAL_PEN = 0x03C7;
        public static final int BARCODE_SCANNER = 0x03C8;
        public static final int GEN_GLUCOSE_METER = 0x0400;
        public static final int GEN_RUN_WALK = 0x0440;
        public static final int RUN_WALK_INSHOE = 0x0441;
        public static final int RUN_WALK_ON_SHOE = 0x0442;
        public static final int RUN_WALK_ONHIP = 0x0443;
        public static final int GEN_CYC = 0x0480;
        public static final int CYC_COMPUTER = 0x0481;
        public static final int CYC_SPEED = 0x0482;
        public static final int CYC_CADENCE = 0x0483;
        public static final int CYC_POWER = 0x0484;
        public static final int CYC_SPEED_CADENCE = 0x0485;
        public static final int GEN_PULSE_OXIMETER = 0x0C40;
        public static final int FINGERTIP = 0x0C41;
        public static final int WRIST_WORN = 0x0C42;
        public static final int GEN_WEIGHT_SCALE = 0x0C80;
        public static final int GEN_OUTDOOR_SPORTS = 0x1440;
        public static final int LOCATION_DISP_DEVICE = 0x1441;
        public static final int LOCATION_NAVIGATION_DISP_DEVICE = 0x1442;
        public static final int LOCATION_POD = 0x1443;
        public static final int LOCATION_NAVIGATION_POD = 0x1444;

        /**
         * Has source retention, so it is dropped at compile time; it declares no members or
         * constraints here and serves only as a marker in source.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface AppearanceTypeEnum {
        }
    }

    private final int appearance;

    /**
     * Consumes two bytes through uint16, so the value lies in 0..65535. Any exception from the
     * read propagates out of the constructor, unlike SensorLocationPacket.decode, which catches it
     * and returns null.
     */
    public AppearancePacket(@NonNull Decoder d) {
        super(Type.AppearencePacket);
        appearance = d.uint16();
    }

    public int getAppearance() {
        return appearance;
    }

    @Override
    public String toString() {
        return "AppearancePacket [" + appearance + "]";
    }

}
