/*
 * Lists manufacturers with a numeric code and a display name, and resolves either one back to a
 * constant. Two maps built once at class load serve the lookups: a SparseArray keyed by code and a
 * HashMap keyed by display name. Unknown codes fall back to INVALID, whose code comes from the FIT
 * library's Manufacturer.INVALID. Unknown names give null instead, so callers of fromKey must
 * check the result.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Manufacturer;

import java.util.HashMap;
import java.util.Map;

public enum ANTPlusManufacturer {

    // @formatter:off
    ACE_SENSOR(43, "Ace Sensor Inc."),
    ACORN_PROJECTS_APS(79, "Acorn Projects ApS"),
    ACTIGRAPHCORP(5759, "ActiGraph"),
    ALATECH_TECHNOLOGY_LTD(58, "Alatech Technology Ltd."),
    ARCHINOETICS(34, "Archinoetics"),
    A_AND_D(21, "A&D"),
    BEURER(19, "Beurer"),
    BF1SYSTEMS(47, "bf1systems"),
    BKOOL(67, "Bkool"),
    BONTRAGER(81, "Bontrager"),
    BREAKAWAY(57, "Breakaway"),
    BRIM_BROTHERS(44, "Brim Brothers"),
    CARDIOSPORT(20, "Cardiosport"),
    CATEYE(68, "CatEye"),
    CICLOSPORT(77, "CicloSport"),
    CITIZEN_SYSTEMS(36, "Citizen Systems"),
    CLEAN_MOBILE(26, "Clean Mobile"),
    CONCEPT2(40, "Concept2"),
    DAYTON(4, "Dayton"),
    DEXCOM(31, "Dexcom"),
    DYNASTREAM(15, "Dynastream"),
    DYNASTREAM_OEM(13, "Dynastream OEM"),
    ECHOWELL(12, "Echowell"),
    ELITE(86, "Elite"),
    GARMIN(1, "Garmin"),
    GARMIN_FR405_ANTFS(2, "Garmin FR405"),
    GEONAUTE(61, "Geonaute"),
    GPULSE(25, "G.Pulse"),
    HMM(22, "HMM"),
    HOLUX(39, "Holux"),
    IBIKE(8, "iBike"),
    IDT(5, "IDT"),
    ID_BIKE(62, "IDbike"),
    IFOR_POWELL(54, "Ifor Powell"),
    LEMOND_FITNESS(30, "Lemond Fitness"),
    LIFEBEAM(80, "LifeBEAM"),
    MAGELLAN(37, "Magellan"),
    MAGURA(84, "Magura"),
    MAXWELL_GUIDER(55, "Maxwell Guider"),
    METALOGICS(50, "MetaLogics"),
    METRIGEAR(17, "MetriGear"),
    MIO_TECHNOLOGY_EUROPE(59, "Mio Technology"),
    MOXY(76, "Moxy"),
    NAUTILUS(14, "Nautilus"),
    NORTH_POLE_ENGINEERING(66, "North Pole Engineering"),
    OCTANE_FITNESS(33, "Octane Fitness"),
    ONE_GIANT_LEAP(42, "One Giant Leap"),
    OSYNCE(38, "o-synce"),
    PEAKSWARE(28, "Peaksware"),
    PEDAL_BRAIN(27, "Pedal Brain"),
    PERCEPTION_DIGITAL(46, "Perception Digital"),
    PERIPEDAL(72, "PeriPedal"),
    PHYSICAL_ENTERPRISES(65, "Physical Enterprises"),
    PIONEER(48, "Pioneer"),
    POWERBAHN(78, "POWERbahn"),
    QUARQ(7, "Quarq"),
    ROTOR(60, "Rotor"),
    SARIS(9, "Saris"),
    SAXONAR(29, "Saxonar"),
    SCOSCHE(83, "Scosche"),
    SEIKO_EPSON(52, "Seiko Epson"),
    SEIKO_EPSON_OEM(53, "Seiko Epson OEM"),
    SIGMASPORT(70, "SIGMA SPORT"),
    SPANTEC(49, "Spantec"),
    SPARK_HK(10, "Spark Technology Limited"),
    SPECIALIZED(63, "Specialized"),
    SRM(6, "SRM"),
    STAGES_CYCLING(69, "Stages Cycling"),
    STAR_TRAC(56, "Star Trac"),
    SUUNTO(23, "Suunto"),
    TANITA(11, "Tanita"),
    THE_HURT_BOX(35, "The Hurt Box"),
    THITA_ELEKTRONIK(24, "Thita Elektronik"),
    TIMEX(16, "Timex"),
    TOMTOM(71, "TomTom"),
    WAHOO_FITNESS(32, "Wahoo Fitness"),
    WATTBIKE(73, "Wattbike"),
    WELLGO(82, "Wellgo"),
    WOODWAY(85, "Woodway"),
    WTEK(64, "WTEK"),
    XELIC(18, "Xelic"),
    XPLOVA(45, "Xplova"),
    ZEPHYR(3, "Zephyr"),
    /**
     * Java identifiers cannot start with a digit, hence the leading underscore on names like this
     * one and _1PARTCARBON.
     */
    _4IIIIS(51, "4iiii Innovations"),
    NIELSEN_KELLERMAN(87, "Nielsen Kellerman"),
    DK_CITY(88, "DK City"),
    TACX(89, "TACX"),
    DIRECTION_TECHNOLOGY(90, "Direction Technology"),
    MAGTONIC(91, "Magtonic"),
    _1PARTCARBON(92, "1partCarbon"),
    INSIDE_RIDE_TECHNOLOGIES(93, "Inside Ride Technologies"),
    SOUND_OF_MOTION(94, "Sound of Motion"),
    STRYD(95, "Stryd"),
    ICG(96, "ICG"),
    MI_PULSE(97, "Mi Pulse"),
    BSX_ATHLETICS(98, "BSX Athletics"),
    LOOK(99, "Look"),
    HEALTHANDLIFE(257, "Health and Life"),
    LEZYNE(258, "Lezyne"),
    SCRIBE_LABS(259, "Scribe Labs"),
    ZWIFT(260, "Zwift"),
    WATTEAM(261, "Watteam"),
    RECON(262, "Recon Instruments"),
    FAVERO_ELECTRONICS(263, "Favero Electronics"),
    DYNOVELO(264, "Dynovelo"),
    STRAVA(265, "Strava"),
    DEVELOPMENT(255, "Development"),

    // INTERNAL
    INVALID(Manufacturer.INVALID, "");
    // @formatter:on

    @NonNull
    public final static ANTPlusManufacturer[] VALUES = values();

    private final int code;

    @NonNull
    private final String key;

    /**
     * key serves both as the display name and as the lookup string for fromKey, so it must be
     * distinct across constants.
     */
    ANTPlusManufacturer(int code, @NonNull String key) {
        this.code = code;
        this.key = key;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @NonNull
    public static ANTPlusManufacturer fromCode(int code) {
        ANTPlusManufacturer type = CODE_LOOKUP.get(code);
        if (type != null)
            return type;

        return INVALID;
    }

    @Nullable
    public static ANTPlusManufacturer fromKey(@NonNull String key) {
        return KEY_LOOKUP.get(key);
    }

    @NonNull
    private static SparseArray<ANTPlusManufacturer> CODE_LOOKUP = new SparseArray<>();

    @NonNull
    private static Map<String, ANTPlusManufacturer> KEY_LOOKUP = new HashMap<>();

    static {
        for (ANTPlusManufacturer val : VALUES) {
            if (CODE_LOOKUP.indexOfKey(val.code) >= 0)
                throw new AssertionError("Non unique code " + val.code);
            CODE_LOOKUP.put(val.code, val);

            if (KEY_LOOKUP.put(val.key, val) != null)
                throw new AssertionError("Non unique key");
        }
    }
}
