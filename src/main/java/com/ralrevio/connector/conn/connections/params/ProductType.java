/*
 * Catalogues the supported device products, each with a numeric code and zero or more name
 * patterns. It resolves a product from a stored code, from an advertised device name or from a
 * sensor type. Codes are checked for uniqueness when the enum loads and are indexed in a sparse
 * lookup. Name resolution scans the constants in declaration order and takes the first pattern
 * that matches. getSensorType maps each product back to a sensor type, and the is* predicates
 * group related products into families such as KICKR, TICKR and ELEMNT.
 */
package com.ralrevio.connector.conn.connections.params;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;

/**
 * Codes follow neither declaration order nor a gap-free range (WAHOO_ELEMNT_MINI is 55, right
 * after WAHOO_ELEMNT at 27), so look a product up with fromCode, not by ordinal. Constants given
 * only a code, such as the generic and internal ones, have no patterns and are never returned by
 * fromName.
 */
public enum ProductType {
    BEETS_BLU(0, "^Beets BLU HRM1$"),
    CASIO_STB1000(1, "^CASIO STB-1000 $"),
    CATEYE_CSC(2, "^CATEYE_CSC$"),
    CATEYE_HR(3, "^CATEYE_HRM$"),
    CYCLEOPS_POWERCAL(4, "^PowerCal$"),
    CYCLEOPS_POWERTAP(5, "^powertap$"),
    KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),
    MAGELLAN_BOISE(7, "^Boise$"),
    MAGELLAN_ECHO(8, "^Echo$"),
    MI_COACH_HRM(9, "^miCoach HRM$"),
    MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),
    NORDIC_DFU_MODE(11),
    PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),
    POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),
    POWER_BEAM_PRO_BT(14, "^powerbeam$"),
    SCOSCHE_HRM(15, "^Scosche HRM"),
    SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),
    SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),
    SMART_EASE_HR(18, "^Smart Ease HR Strap$"),
    SPREE_FITNESS_MONITOR(19, "^Spree$"),
    /**
     * The first pattern has no anchors or wildcards, so it matches only the exact name
     * stages_power_meter. The second accepts "Stages" optionally followed by a space and one to
     * five digits or spaces, e.g. "Stages 123".
     */
    STAGES_POWER(20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),
    TACX_SATORI(21, "^Tacx Satori"),
    TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),
    VIIIIVA_4IIII_HRM(23, "^Viiiiva[0-9a-fA-F]{4}$"),
    WAHOO_BALANCE(24, "^Wahoo Scale.*"),
    WAHOO_BLUEHR(25, "^Wahoo HRM.*"),
    WAHOO_BLUESC(26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),
    /**
     * These patterns have no closing $, but fromName uses String.matches, which must consume the
     * whole name. So "ELEMNT 1A2B" and "ELEMNT 1A2B3C" match, while "ELEMNT 1A2B3" matches
     * neither.
     */
    WAHOO_ELEMNT(27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),
    WAHOO_ELEMNT_MINI(55, "^ELEMNT MINI [0-9a-fA-F]{4}", "^ELEMNT MINI [0-9a-fA-F]{6}"),
    WAHOO_ELEMNT_BOLT(56, "^ELEMNT BOLT [0-9a-fA-F]{4}", "^ELEMNT BOLT [0-9a-fA-F]{6}"),
    WAHOO_ELEMNT_RIVAL(60, "^ELEMNT RIVAL [0-9a-fA-F]{6}"),
    WAHOO_KICKR(28, "^Wahoo KICKR [0-9a-fA-F]{4,5}$", "^Wahoo KICKR$"),
    WAHOO_KICKR_SNAP(46, "^KICKR SNAP [0-9a-fA-F]{4}$"),
    WAHOO_RFLKT(29, "^RFLKT$"),
    WAHOO_RFLKT_PLUS(30, "^RFLKT\\+$"),
    WAHOO_RPM(31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
    WAHOO_TICKR(32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_RUN(33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_X(34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_FIT(63, "^TICKR FIT [0-9a-fA-F]{4}$"),
    GENERIC_BIKE_CADENCE(35),
    GENERIC_BIKE_POWER(36),
    GENERIC_BIKE_SPEED(37),
    GENERIC_BIKE_SPEED_CADENCE(38),
    GENERIC_FOOTPOD(39),
    GENERIC_HEARTRATE(40),
    GENERIC_FITNESS_EQUIPMENT(47),
    GENERIC_GEAR_SELECTION(50),

    GENERIC_MUSCLE_OXYGEN(49),
    GENERIC_TYRE_PRESSURE(68),

    SHIMANO_DI2(48),

    INTERNAL_ACCELEROMETER(41),
    INTERNAL_BAROMETER(42),
    INTERNAL_GPS(43),
    INTERNAL_TEMPERATURE(44),

    ANCS(45),

    WAHOO_RPM_SPEED(51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),
    POWERTAP_P1_RIGHT(52, "^powertap P1.R$"),
    POWERTAP_P1_LEFT(53, "^powertap P1.L$"),
    POLAR_LOOK_KEO(54, "^Polar PWR [0-9a-fA-F]{8}$"), // Look Keo sensor made by Polar
    WAHOO_DFU(57),
    _2INPOWER(58, "^2INpower_[0-9]*$"),
    POWER2MAX_NG(59, "^P2M NG [0-9]*$", "^P2M_NG [0-9]*$"),
    POWERTAP_P1S(61, "^powertap P1.S$"),
    VIIIIVA_4IIII_PRECISION_PM(64, "^PRECISION$"),
    WAHOO_KICKR_CLIMB(65, "^KICKR CLIMB [0-9a-fA-F]{4}$"),
    ASSIOMA_PM(66, "^ASSIOMA([0-9]*)([LRU])$"),
    TACX_NEO(67, "^Tacx Neo [0-9]*$"),
    ELITE_DIRETO(69, "^DI$"),
    WAHOO_HEADWIND(70, "^HEADWIND [0-9a-fA-F]{4}$"),
    WAHOO_KICKR_CORE(71, "^KICKR CORE [0-9a-fA-F]{4}$")
    ;

    @NonNull
    public static final ProductType[] VALUES = values();

    @NonNull
    private static SparseArray<ProductType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (ProductType pt : VALUES) {
            // A repeated code stops class initialization with an AssertionError. Adding a constant
            // that reuses an existing number therefore fails the first time ProductType is used.
            if (CODE_LOOKUP.indexOfKey(pt.code) >= 0) {
                throw new AssertionError("Non unique code");
            } else {
                CODE_LOOKUP.put(pt.code, pt);
            }
        }
    }

    private final int code;
    /**
     * Patterns that fromName tries against a device name; empty for constants created with only a
     * code.
     */
    private final String[] regex;

    ProductType(int code, @NonNull String... regex) {
        this.code = code;
        this.regex = regex;
    }

    public int getCode() {
        return code;
    }

    public boolean isElemnt() {
        return (this == WAHOO_ELEMNT || this == WAHOO_ELEMNT_BOLT || this == WAHOO_ELEMNT_MINI || this == WAHOO_ELEMNT_RIVAL);
    }

    /**
     * Covers every GENERIC_ constant. SHIMANO_DI2 shares GEAR_SELECTION with
     * GENERIC_GEAR_SELECTION but does not count as generic.
     */
    public boolean isGeneric() {
        switch (this) {
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_POWER:
            case GENERIC_BIKE_SPEED:
            case GENERIC_BIKE_SPEED_CADENCE:
            case GENERIC_FOOTPOD:
            case GENERIC_HEARTRATE:
            case GENERIC_GEAR_SELECTION:
            case GENERIC_MUSCLE_OXYGEN:
            case GENERIC_FITNESS_EQUIPMENT:
            case GENERIC_TYRE_PRESSURE:
                return true;
            default:
                return false;
        }
    }

    public boolean isKickr() {
        return (this == WAHOO_KICKR || this == WAHOO_KICKR_SNAP || this == WAHOO_KICKR_CORE);
    }

    public boolean isRflkt() {
        return (this == WAHOO_RFLKT || this == WAHOO_RFLKT_PLUS);
    }

    public boolean isTickr() {
        return (this == WAHOO_TICKR || this == WAHOO_TICKR_RUN || this == WAHOO_TICKR_X || this == WAHOO_TICKR_FIT);
    }

    /**
     * Trainers are the three KICKR products plus GENERIC_FITNESS_EQUIPMENT. WAHOO_KICKR_CLIMB
     * counts as wall powered below but not as a trainer.
     */
    public boolean isTrainer() {
        return isKickr() || this == GENERIC_FITNESS_EQUIPMENT;
    }

    public boolean isWallPowered() {
        return this == WAHOO_KICKR_CLIMB || isKickr();
    }

    /**
     * SparseArray.get returns null when no constant has the code. For example, fromCode(62) is
     * null because no constant uses 62.
     */
    @Nullable
    public static ProductType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    /**
     * Returns the first constant, in declaration order, that has a pattern matching the whole
     * name, or null for a null or unmatched name. Example: "TICKR X 0A1B" fails both WAHOO_TICKR
     * patterns because "X 0A1B" is not four hex digits, fails WAHOO_TICKR_RUN, and then matches
     * WAHOO_TICKR_X.
     */
    @Nullable
    public static ProductType fromName(String name) {
        if (name == null) {
            return null;

        } else {
            for (ProductType productType : ProductType.VALUES) {
                if (productType.regex.length != 0) {
                    for (String regex : productType.regex) {
                        if (name.matches(regex)) {
                            return productType;
                        }
                    }
                }
            }

            return null;
        }
    }

    @NonNull
    static ProductType fromSensorType(@NonNull SensorType sensorType) {
        switch (sensorType) {
            // Return expected generic transport
            case BIKE_POWER:
                return ProductType.GENERIC_BIKE_POWER;
            case BIKE_SPEED_CADENCE:
                return ProductType.GENERIC_BIKE_SPEED_CADENCE;
            case DISPLAY:
                return ProductType.WAHOO_RFLKT;
            case FOOTPOD:
                return ProductType.GENERIC_FOOTPOD;
            case HEARTRATE:
                return ProductType.GENERIC_HEARTRATE;
            case MUSCLE_OXYGEN:
                return ProductType.GENERIC_MUSCLE_OXYGEN;
            case TYRE_PRESSURE:
                return ProductType.GENERIC_TYRE_PRESSURE;
            case GEAR_SELECTION:
                return ProductType.GENERIC_GEAR_SELECTION;
            case BIKE_CADENCE:
                return ProductType.GENERIC_BIKE_CADENCE;
            case BIKE_SPEED:
                return ProductType.GENERIC_BIKE_SPEED;
            case BOLT:
                return ProductType.WAHOO_ELEMNT;

            // Internal transports
            case GPS:
                return ProductType.INTERNAL_GPS;
            case BAROM:
                return ProductType.INTERNAL_BAROMETER;
            case TEMP:
                return ProductType.INTERNAL_TEMPERATURE;
            case ACCEL:
                return ProductType.INTERNAL_ACCELEROMETER;
            case ANCS:
                return ProductType.ANCS;

            case FITNESS_EQUIP:
                return ProductType.GENERIC_FITNESS_EQUIPMENT;
            case DFU:
                return ProductType.WAHOO_DFU;

            case HEADWIND:
                return ProductType.WAHOO_HEADWIND;
        }

        // A sensor type with no case above falls out of the switch. Its name is passed to
        // Logger.assert_, and INTERNAL_GPS is returned so the result stays non-null.
        Logger.assert_(sensorType.name());
        return ProductType.INTERNAL_GPS;
    }

    /**
     * Maps each product to the sensor type it provides, with several products sharing a type. The
     * KICKR family reports BIKE_POWER, while WAHOO_KICKR_CLIMB, ELITE_DIRETO and TACX_NEO report
     * FITNESS_EQUIP.
     */
    @Nullable
    public SensorType getSensorType() {
        switch (this) {

            case GENERIC_BIKE_CADENCE:
            case WAHOO_RPM:
                return SensorType.BIKE_CADENCE;

            case GENERIC_BIKE_POWER:
            case CYCLEOPS_POWERCAL:
            case CYCLEOPS_POWERTAP:
            case KINETIC_IN_RIDE:
            case STAGES_POWER:
            case TACX_SATORI:
            case WAHOO_KICKR:
            case WAHOO_KICKR_SNAP:
            case WAHOO_KICKR_CORE:
            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1_LEFT:
            case POLAR_LOOK_KEO:
            case _2INPOWER:
            case POWER2MAX_NG:
            case POWERTAP_P1S:
            case VIIIIVA_4IIII_PRECISION_PM:
            case ASSIOMA_PM:
                return SensorType.BIKE_POWER;

            case GENERIC_BIKE_SPEED:
            case WAHOO_RPM_SPEED:
                return SensorType.BIKE_SPEED;

            case GENERIC_BIKE_SPEED_CADENCE:
            case CATEYE_CSC:
            case SCOSCHE_SPEED_CADENCE:
            case WAHOO_BLUESC:
                return SensorType.BIKE_SPEED_CADENCE;

            case GENERIC_FOOTPOD:
                return SensorType.FOOTPOD;

            case GENERIC_HEARTRATE:
            case BEETS_BLU:
            case CATEYE_HR:
            case MI_COACH_HRM:
            case MIO_GLOBAL_ALPHA:
            case PEAR_HRM:
            case POLAR_RUN:
            case POWER_BEAM_PRO_BT:
            case SCOSCHE_HRM:
            case SLEEP_RATE_HR:
            case SMART_EASE_HR:
            case SPREE_FITNESS_MONITOR:
            case VIIIIVA_4IIII_HRM:
            case WAHOO_BLUEHR:
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_X:
            case WAHOO_TICKR_FIT:
                return SensorType.HEARTRATE;

            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                return SensorType.GEAR_SELECTION;

            case GENERIC_MUSCLE_OXYGEN:
                return SensorType.MUSCLE_OXYGEN;

            case GENERIC_FITNESS_EQUIPMENT:
            case WAHOO_KICKR_CLIMB:
            case ELITE_DIRETO:
            case TACX_NEO:
                return SensorType.FITNESS_EQUIP;

            case GENERIC_TYRE_PRESSURE:
                return SensorType.TYRE_PRESSURE;

            case CASIO_STB1000:
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_RIVAL:
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
                return SensorType.DISPLAY;

            // These products have no sensor type, so callers must handle a null result.
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
            case WAHOO_BALANCE:
            case ANCS:
                return null;

            case INTERNAL_ACCELEROMETER:
                return SensorType.ACCEL;

            case INTERNAL_BAROMETER:
                return SensorType.BAROM;

            case INTERNAL_GPS:
                return SensorType.GPS;

            case INTERNAL_TEMPERATURE:
                return SensorType.TEMP;

            case WAHOO_HEADWIND:
                return SensorType.HEADWIND;
        }

        // Every current constant has a case above, so this is reached only by a constant added
        // without one; it is passed to Logger.assert_ and null is returned.
        Logger.assert_(this);
        return null;
    }
}
