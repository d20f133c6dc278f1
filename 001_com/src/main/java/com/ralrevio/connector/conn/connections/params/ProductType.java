package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * A mapping between products and their TYPE information from both ANT and BTLE scans.
 * <p>
 * These are not necessarily true SKUs.
 *
 */
public enum ProductType {

    _4iiiiViiiiva(
            "^Viiiiva[0-9A-F]{4}$"                 // Viiiiva F5D6
    ),

    BEETS_BLU(
            "^Beets BLU HRM1$"
    ),

    CASIO_STB1000(
            "^CASIO STB-1000 $"
    ),

    CATEYE_CSC(
            "^CATEYE_CSC$"
    ),

    CATEYE_HR(
            "^CATEYE_HRM$"
    ),

    CYCLEOPS_POWERCAL(
            "^PowerCal$"
    ),

    CYCLEOPS_POWERTAP(
            "^powertap$"
    ),

    // GENERIC CHANNEL TYPES - matched by no name

    GENERIC_BIKE_CADENCE,
    GENERIC_BIKE_POWER,
    GENERIC_BIKE_SPEED,
    GENERIC_BIKE_SPEED_CADENCE,
    GENERIC_FOOTPOD,
    GENERIC_HEARTRATE,

    // KINETIC

    KINETIC_IN_RIDE(
            "^InRide by Wahoo$"
    ),

    // MAGELLAN

    MAGELLAN_BOISE(
            "^Boise$"
    ),

    MAGELLAN_ECHO(
            "^Echo$"
    ),

    MI_COACH_HRM(
            "^miCoach HRM$"
    ),

    // MIO

    MIO_GLOBAL_ALPHA(
            "^ALPHA$",
            "^MIO GLOBAL$"
    ),

    // NORDIC

    NORDIC_DFU_MODE(
            "^DFU$"
    ),

    // PEAR

    PEAR_HRM(
            "^PEAR V1.7$",                         // V1.7
            "^PEAR V3.0$"                          // V3.0
    ),

    // POLAR

    POLAR_RUN(
            "^Polar RUN [0-9]{8}$"                 // e.g. "Polar RUN 12345678"
    ),

    POWER_BEAM_PRO_BT(
            "^powerbeam$"
    ),

    // SCOSCHE

    SCOSCHE_HRM(
            "^Scosche HRM"
    ),

    SCOSCHE_SPEED_CADENCE(
            "^Scosche BlueSC"
    ),

    // SLEEP RATE

    SLEEP_RATE_HR(
            "^SleepRate BLE v1.2$"
    ),

    // SMART EASE

    SMART_EASE_HR(
            "^Smart Ease HR Strap$"
    ),

    // SPREE

    SPREE_FITNESS_MONITOR(
            "^Spree$"
    ),

    // STAGES

    STAGES_POWER(
            "stages_power_meter"
    ),

    // TIMEX

    TIMEX_M054(
            "^TIMEX [0-9a-fA-F]{4}$",
            "^RUNx50 [0-9a-fA-F]{4}$"
    ),

    // WAHOO

    WAHOO_BALANCE(
            "^Wahoo Scale.*"
    ),

    WAHOO_BLUEHR(
            "^Wahoo HRM.*"
    ),

    WAHOO_BLUESC(
            "^Wahoo BlueSC.*",
            "^Wahoo BlueSC [0-9a-fA-F]{4}$"
    ),

    WAHOO_KICKR(
            "^Wahoo KICKR$"
    ),

    WAHOO_RFLKT(
            "^RFLKT$"
    ),

    WAHOO_RFLKT_PLUS(
            "^RFLKT\\+$"
    ),

    WAHOO_RPM(
            "^Wahoo Cadence Pod$",
            "^RPM$",
            "^RPM [0-9a-fA-F]{4}$"),

    WAHOO_TICKR(
            "^TICKR$",
            "^TICKR [0-9a-fA-F]{4}$"),

    WAHOO_TICKR_RUN(
            "^TICKR RUN$",
            "^TICKR RUN [0-9a-fA-F]{4}$"),

    WAHOO_TICKR_X(
            "^TICKR X$",
            "^TICKR X [0-9a-fA-F]{4}$"),

    // TACX
    TACX_SATORI(
            "^Tacx Satori"                          // Filter based on if starts with: Tacx Satori
    );

    /**
     * Cached because values() returns a new array copy on every call.
     */
    private final static ProductType[] VALUES = values();

    private final String[] regexes;

    // Use this constructor for ANT regex and BTLE regex
    ProductType(String... regex) {
        // A constant declared with no patterns gets an empty array here, not null, and fromName
        // skips it.
        this.regexes = regex;
    }

    /**
     * @return a ProductType matching the ANT details or null
     */
    public static ProductType fromAntDeviceDetails(ANTSensorConnectionParams.AntSensorType antSensorType, String manufacturerName, int modelNumber) {
        if (manufacturerName != null && modelNumber != -1) {
            return null;
        }
        return null;
    }

    /**
     * @return a ProductType matching the BTLE name or null
     * @deprecated use {@link #fromName(String)}
     */
    @Deprecated
    public static ProductType fromName1(String deviceName) {
        return fromName(deviceName);
    }

    /**
     * @return a ProductType matching the BTLE or ANT name or null
     */
    public static ProductType fromName(String deviceName) {
        if (deviceName != null) {
            // Constants are tried in declaration order and the first match wins. Moving a constant
            // changes which type a name resolves to when two patterns overlap.
            for (final ProductType candidate : VALUES) {
                if (candidate.regexes != null && candidate.regexes.length != 0) {
                    for (String regex : candidate.regexes) {
                        // String.matches must match the whole name, so ^ and $ add nothing. A
                        // pattern without a trailing .* matches only names it covers completely:
                        // "^Tacx Satori" matches "Tacx Satori" but not "Tacx Satori 1234".
                        if (deviceName.matches(regex)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return a ProductType matching the SensorType (ie. GENERIC_HEARTRATE for HEARTRATE)
     */
    public static ProductType fromSensorType1(HardwareConnectorTypes.SensorType sensorType) {
        // A null sensorType throws NullPointerException from the switch, and types not listed
        // throw AssertionError. DISPLAY maps to WAHOO_RFLKT rather than to a generic type.
        switch (sensorType) {
        case BIKE_POWER:
            return GENERIC_BIKE_POWER;
        case BIKE_SPEED_CADENCE:
            return GENERIC_BIKE_SPEED_CADENCE;
        case DISPLAY:
            return WAHOO_RFLKT;
        case FOOTPOD:
            return GENERIC_FOOTPOD;
        case HEARTRATE:
            return GENERIC_HEARTRATE;
        default:
            throw new AssertionError();
        }
    }

    public boolean isGeneric() {
        // Must list exactly the GENERIC_ constants; a new generic constant has to be added here as
        // well.
        switch (this) {
        case GENERIC_BIKE_CADENCE:
        case GENERIC_BIKE_POWER:
        case GENERIC_BIKE_SPEED:
        case GENERIC_BIKE_SPEED_CADENCE:
        case GENERIC_FOOTPOD:
        case GENERIC_HEARTRATE:
            return true;
        default:
            return false;
        }
    }

}
