/*
 * Describes an ANT sensor connection by its sensor type and device number. It is built either from
 * explicit values or from JSON, and toJson writes it back under the keys "antSensorTypeSerialized"
 * and "deviceNumber". The nested AntSensorType enum holds, for each type, an id string, a network
 * type, and required and optional capability sets. It also maps each type to a generic
 * ProductType, a SensorType and a display name. The outer class reports only the required
 * capabilities, and it resolves its product type from manufacturer and model first, falling back
 * to the enum's generic mapping.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ANTSensorConnectionParams extends ANTConnectionParams {
    private static final Logger logger = new Logger("ANTSensorConnectionParams");

    public static final int DEVICE_NUMBER_UNKNOWN = -1;

    public static final int DEVICE_NUMBER_WILDCARD = 0;

    /**
     * Drives the sensor type passed to the superclass, the reported capabilities, the product-type
     * fallback, the id and the serialized form.
     */
    private final AntSensorType antSensorType;

    /**
     * Stored exactly as given, with no range check; it is part of getId, equals and hashCode, so
     * two params differing only here are distinct connections.
     */
    private final int deviceNumber;

    /**
     * Each constant passes an id equal to its own name, a network type, and two capability arrays
     * that the constructor copies into sets, so a listed duplicate would collapse to one entry.
     */
    public enum AntSensorType {

        /**
         * An empty second array means the type has no optional capabilities.
         */
        ANTPLUS_BIKE_CADENCE_SENSOR("ANTPLUS_BIKE_CADENCE_SENSOR", AntNetworkType.ANT_PLUS,
                new Capability.CapabilityType[]{
                        Capability.CapabilityType.CrankRevs,
                        Capability.CapabilityType.DeviceInfo
                }, new Capability.CapabilityType[]{

        }),
        /**
         * Revolution counts, torque, pedal balance and contribution, and battery are optional
         * here, so getCapabilities on the outer class never reports them for this type.
         */
        ANTPLUS_BIKE_POWER_SENSOR("ANTPLUS_BIKE_POWER_SENSOR", AntNetworkType.ANT_PLUS,
                new Capability.CapabilityType[]{
                        Capability.CapabilityType.BikePower,
                        Capability.CapabilityType.CyclePowerMeterControl,
                        Capability.CapabilityType.DeviceInfo
                }, new Capability.CapabilityType[]{
                Capability.CapabilityType.CrankRevs,
                Capability.CapabilityType.WheelRevs,
                Capability.CapabilityType.BikeTorque,
                Capability.CapabilityType.BikePedalPowerBalance,
                Capability.CapabilityType.BikePedalPowerContribution,
                Capability.CapabilityType.Battery
        }),
        ANTPLUS_BIKE_SPEED_SENSOR("ANTPLUS_BIKE_SPEED_SENSOR", AntNetworkType.ANT_PLUS,
                new Capability.CapabilityType[]{
                        Capability.CapabilityType.WheelRevs,
                        Capability.CapabilityType.DeviceInfo
                }, new Capability.CapabilityType[]{

        }),
        /**
         * Unlike the separate speed and cadence types, this one does not list DeviceInfo as
         * required; the trailing comma is legal in a Java array initializer.
         */
        ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR("ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR",
                AntNetworkType.ANT_PLUS, new Capability.CapabilityType[]{
                        Capability.CapabilityType.WheelRevs,
                        Capability.CapabilityType.CrankRevs,
                }, new Capability.CapabilityType[]{

        }),
        ANTPLUS_HEART_RATE_SENSOR("ANTPLUS_HEART_RATE_SENSOR", AntNetworkType.ANT_PLUS,
                new Capability.CapabilityType[]{
                        Capability.CapabilityType.Heartrate,
                        Capability.CapabilityType.DeviceInfo
                }, new Capability.CapabilityType[]{

        }),
        ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR("ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR",
                AntNetworkType.ANT_PLUS, new Capability.CapabilityType[]{
                        Capability.CapabilityType.DeviceInfo, Capability.CapabilityType.RunSteps
                }, new Capability.CapabilityType[]{
                Capability.CapabilityType.Battery
        });

        /**
         * Also the persisted form, because fromId matches on it when JSON is read back; changing
         * one of these strings stops stored JSON with the old string from loading.
         */
        private final String typeId;

        private final AntNetworkType networkType;

        /**
         * The required and optional sets are private, and the getters hand out copies so callers
         * cannot alter a constant's definition.
         */
        private final Set<Capability.CapabilityType> requiredCapabilityTypes;

        private final Set<Capability.CapabilityType> optionalCapabilityTypes;

        AntSensorType(String typeId, AntNetworkType networkType,
                      Capability.CapabilityType[] requiredCapabilities, Capability.CapabilityType[] optionalCapabilities) {
            this.typeId = typeId;
            this.networkType = networkType;
            this.requiredCapabilityTypes = new HashSet<Capability.CapabilityType>(Arrays.asList(requiredCapabilities));
            this.optionalCapabilityTypes = new HashSet<Capability.CapabilityType>(Arrays.asList(optionalCapabilities));
        }

        /* *********************************************************************************************
         * GETTERS / SETTERS
         * ******************************************************************************************** */

        public AntNetworkType getAntNetworkType() {
            return networkType;
        }

        /**
         * @return The generic product type associated with this ant sensor type
         */
        public ProductType getGenericProductType() {
            // Every constant has a case, so the default throws only if a constant is added without
            // a matching case here.
            ProductType productType = null;
            switch (this) {
                case ANTPLUS_BIKE_CADENCE_SENSOR:
                    productType = ProductType.GENERIC_BIKE_CADENCE;
                    break;
                case ANTPLUS_BIKE_POWER_SENSOR:
                    productType = ProductType.GENERIC_BIKE_POWER;
                    break;
                case ANTPLUS_BIKE_SPEED_SENSOR:
                    productType = ProductType.GENERIC_BIKE_SPEED;
                    break;
                case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                    productType = ProductType.GENERIC_BIKE_SPEED_CADENCE;
                    break;
                case ANTPLUS_HEART_RATE_SENSOR:
                    productType = ProductType.GENERIC_HEARTRATE;
                    break;
                case ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR:
                    productType = ProductType.GENERIC_FOOTPOD;
                    break;
                default:
                    throw new AssertionError("Unsupported ANT Sensor Type");

            }
            return productType;
        }

        public String getId() {
            return this.typeId;
        }

        public Set<Capability.CapabilityType> getOptionalCapabilityTypes() {
            return new HashSet<>(this.optionalCapabilityTypes);
        }

        public Set<Capability.CapabilityType> getPossibleCapabilityTypes() {
            // Sized for the sum of both sets; a capability in both would be stored once.
            Set<Capability.CapabilityType> possibleCapabilityTypes = new HashSet<>(this.requiredCapabilityTypes.size() + this.optionalCapabilityTypes.size());
            possibleCapabilityTypes.addAll(this.requiredCapabilityTypes);
            possibleCapabilityTypes.addAll(this.optionalCapabilityTypes);
            return possibleCapabilityTypes;
        }

        public Set<Capability.CapabilityType> getRequiredCapabilityTypes() {
            return new HashSet<>(this.requiredCapabilityTypes);
        }

        /**
         * Unlike getGenericProductType, an unmatched constant yields null here instead of
         * throwing, and the outer constructor passes this value straight to the superclass.
         */
        public HardwareConnectorTypes.SensorType getSensorType() {
            HardwareConnectorTypes.SensorType sensorType = null;
            switch (this) {
                case ANTPLUS_BIKE_CADENCE_SENSOR:
                    sensorType = HardwareConnectorTypes.SensorType.BIKE_CADENCE;
                    break;
                case ANTPLUS_BIKE_POWER_SENSOR:
                    sensorType = HardwareConnectorTypes.SensorType.BIKE_POWER;
                    break;
                case ANTPLUS_BIKE_SPEED_SENSOR:
                    sensorType = HardwareConnectorTypes.SensorType.BIKE_SPEED;
                    break;
                case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                    sensorType = HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
                    break;
                case ANTPLUS_HEART_RATE_SENSOR:
                    sensorType = HardwareConnectorTypes.SensorType.HEARTRATE;
                    break;
                case ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR:
                    sensorType = HardwareConnectorTypes.SensorType.FOOTPOD;
                    break;
                default:
                    break;

            }
            return sensorType;
        }

        /* *********************************************************************************************
         * UTILITY METHODS
         * ******************************************************************************************** */

        public boolean isBikeSpeedOrCadenceSensor() {
            return AntSensorType.isBikeSpeedOrCadenceSensor(this);
        }

        /**
         * These membership checks read the internal sets directly, with no copy; a null argument
         * simply gives false.
         */
        public boolean isOptionalCapability(Capability.CapabilityType capabilityType) {
            return optionalCapabilityTypes.contains(capabilityType);
        }

        public boolean isPossibleCapability(Capability.CapabilityType capabilityType) {
            return requiredCapabilityTypes.contains(capabilityType)
                    || optionalCapabilityTypes.contains(capabilityType);
        }

        public boolean isRequiredCapability(Capability.CapabilityType capabilityType) {
            return requiredCapabilityTypes.contains(capabilityType);
        }

        @Override
        public String toString() {
            // Human-readable label; the outer toString embeds it after "[type=".
            StringBuilder b = new StringBuilder();

            switch (this) {
                case ANTPLUS_BIKE_CADENCE_SENSOR:
                    b.append("ANT+ Bike Cadence Sensor");
                    break;
                case ANTPLUS_BIKE_POWER_SENSOR:
                    b.append("ANT+ Bike Power Sensor");
                    break;
                case ANTPLUS_BIKE_SPEED_SENSOR:
                    b.append("ANT+ Bike Speed Sensor");
                    break;
                case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                    b.append("ANT+ Combined Bike Speed and Cadence Sensor");
                    break;
                case ANTPLUS_HEART_RATE_SENSOR:
                    b.append("ANT+ Heart Rate Sensor");
                    break;
                case ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR:
                    b.append("ANT+ Stride Based Speed and Distance Monitor");
                    break;
                default:
                    break;

            }
            return b.toString();
        }

        /**
         * Linear, case-sensitive scan of all constants. For example, "ANTPLUS_HEART_RATE_SENSOR"
         * returns that constant, while a null or unknown id matches nothing and throws
         * IllegalArgumentException.
         */
        public static AntSensorType fromId(String id) {
            for (AntSensorType type : AntSensorType.values()) {
                if (type.getId().equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Not a known ID");
        }

        public static boolean isBikeSpeedOrCadenceSensor(final AntSensorType theAntSensorType) {
            // Identity comparisons only, so null gives false; the power sensor is excluded even
            // though it may optionally report crank and wheel revolutions.
            return ((AntSensorType.ANTPLUS_BIKE_CADENCE_SENSOR == theAntSensorType)
                    || (AntSensorType.ANTPLUS_BIKE_SPEED_SENSOR == theAntSensorType)
                    || (AntSensorType.ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR == theAntSensorType));
        }

    }

    public ANTSensorConnectionParams(int theDeviceNumber, String theName, AntNetworkType theAntNetworkType,
                                     AntSensorType theAntSensorType) {
        // The sensor type comes from theAntSensorType, but the network type comes from the
        // separate argument, not from the enum's own getAntNetworkType. A null theAntSensorType
        // fails here with a NullPointerException.
        super(theAntSensorType.getSensorType(), theName, theAntNetworkType, AntConnectionType.SENSOR);

        antSensorType = theAntSensorType;

        deviceNumber = theDeviceNumber;
    }

    protected ANTSensorConnectionParams(AntConnectionType antConnType, JSONObject json) throws JSONException {
        // The superclass reads its own fields first. An unknown "antSensorTypeSerialized" then
        // makes fromId throw IllegalArgumentException, and a missing "deviceNumber" makes getInt
        // throw JSONException.
        super(antConnType, json);
        antSensorType = AntSensorType.fromId(json.getString("antSensorTypeSerialized"));
        deviceNumber = json.getInt("deviceNumber");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // obj.getClass() below is reached only after super.equals has returned true.
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a plain instance
        // even when all fields agree.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ANTSensorConnectionParams other = (ANTSensorConnectionParams) obj;
        if (antSensorType != other.antSensorType) {
            return false;
        }
        if (deviceNumber != other.deviceNumber) {
            return false;
        }

        return true;
    }

    public ANTSensorConnectionParams.AntSensorType getAntSensorType() {
        return this.antSensorType;
    }

    /**
     * @return which of the enumerated {@link Capability.CapabilityType}s this sensor / connection provides.
     */
    @Override
    public java.util.Collection<Capability.CapabilityType> getCapabilities() {
        // Returns only the required set, as a fresh copy on each call; optional capabilities are
        // left out.
        return this.antSensorType.getRequiredCapabilityTypes();
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    public String getId() {
        // With device number 12345 on a heart rate sensor, this yields the network id, then
        // "-ANTPLUS_HEART_RATE_SENSOR-12345".
        return this.getNetworkType().getId() + "-" + antSensorType.getId() + "-" + getDeviceNumber();
    }

    @Override
    public ProductType getProductType() {
        // Manufacturer and model come from the superclass; a null result means no specific product
        // matched.
        ProductType productType = ProductType.fromAntDeviceDetails(antSensorType, getManufacturer(), getModelNumber());

        if (null == productType) {
            // The generic mapping throws rather than returning null, so this method does not
            // return null once this line runs.
            productType = antSensorType.getGenericProductType();
        }
        return productType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Built from the same fields that equals compares, so equal objects hash alike.
        int result = super.hashCode();
        result = prime * result
                + ((antSensorType == null) ? 0 : antSensorType.hashCode());
        result = prime * result + deviceNumber;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ANT Sensor Connection Params");

        b.append(" " + super.toString());

        b.append(" [type=" + antSensorType);
        b.append(", number=" + deviceNumber);
        b.append("]");

        return b.toString();
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // The keys must match those read by the JSON constructor for a round trip to succeed.
        json.put("antSensorTypeSerialized", antSensorType.getId());
        json.put("deviceNumber", deviceNumber);
        return json;
    }
}
