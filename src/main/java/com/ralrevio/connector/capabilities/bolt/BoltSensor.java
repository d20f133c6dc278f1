/*
 * Capability contract for managing sensors over ANT and BTLE: starting and stopping discovery,
 * pairing and forgetting sensors by integer ID, and reading status. Requests go out through the
 * send methods. Responses and status updates arrive on Listener callbacks, while the getters
 * return state held by the implementation. The manager status and a single sensor's status may be
 * null.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.List;
import java.util.Map;

public interface BoltSensor extends Capability {

    interface BANTSensorId {

        @NonNull
        ANTSensorType getANTSensorType();

        int getDeviceNumber();
    }

    /**
     * BTLE sensor info
     */
    interface BBTLESensorId {

        @NonNull
        String getAdvertisingName();

        @NonNull
        String getMachAddress();

    }

    /**
     * Sensor status info.
     */
    interface BSensorStatus {

        @NonNull
        HardwareConnectorEnums.SensorConnectionState getConnectionState();

        /**
         * A sensor can carry several ANT and BTLE identities, so both are returned as lists.
         */
        @NonNull
        List<BANTSensorId> getBANTSensorIds();

        @NonNull
        List<BBTLESensorId> getBBTLESensorIds();

        @NonNull
        String getFirmwareVersion();

        @NonNull
        String getHardwareVersion();

        @NonNull
        ProductType getProductType();

        int getRssi();

        int getSensorId();

        @NonNull
        String getSerialNumber();

        boolean isAvailable();

        boolean isPaired();

    }

    /**
     * Sensor Manager status info.
     */
    interface BSensorManagerStatus {

        @NonNull
        HardwareConnectorEnums.HardwareConnectorState getAntState();

        @NonNull
        HardwareConnectorEnums.HardwareConnectorState getBtleState();

        boolean isAntDiscovering();

        boolean isBtleDiscovering();
    }

    enum BPairResult {
        NOT_FOUND(1), OK(0);

        @NonNull
        public static final BPairResult[] VALUES = values();

        /**
         * Built by the static block after VALUES. It maps each code to its constant, so fromCode
         * is a single SparseArray lookup that returns null for unknown codes.
         */
        @NonNull
        private static SparseArray<BPairResult> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        BPairResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BPairResult fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            for (BPairResult pt : VALUES) {
                if (CODE_LOOKUP.indexOfKey(pt.code) >= 0) {
                    // Fails class initialisation if two constants are declared with the same code.
                    throw new AssertionError("Non unique code");
                } else {
                    CODE_LOOKUP.put(pt.code, pt);
                }
            }
        }
    }

    interface Listener {

        void onStartDiscoveryRsp(@NonNull DiscoveryResult discoveryResult);

        void onStopDiscoveryRsp();

        void onSensorManagerStatus(@NonNull BSensorManagerStatus sensorManagerStatus);

        void onSensorStatus(@NonNull BSensorStatus sensorStatus);

        void onSensorStatusRemoved(@NonNull BSensorStatus sensorStatus);

        /**
         * Pair and forget responses share BPairResult, where NOT_FOUND is the only value other
         * than OK.
         */
        void onPairSensorRsp(int sensorId, @NonNull BPairResult pairResult);

        void onForgetSensorRsp(int sensorId, @NonNull BPairResult pairResult);

    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    @NonNull
    Map<Integer, BSensorStatus> getSensors();

    @Nullable
    BSensorStatus getSensorStatus(int sensorId);

    @Nullable
    BSensorManagerStatus getSensorManagerStatus();

    boolean sendStartDiscovery();

    boolean sendStopDiscovery();

    boolean sendGetSensorManagerStatus();

    boolean sendGetAllSensorStatus();

    boolean sendPairSensor(int sensorId);

    boolean sendForgetSensor(int sensorId);


}
