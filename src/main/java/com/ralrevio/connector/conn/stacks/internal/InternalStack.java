/*
 * Finds on-device pressure, temperature, ambient temperature and accelerometer sensors through
 * SensorManager and exposes each one found as a connection parameters object.
 * refreshDiscoveryState starts discovery when INTERNAL is in the interested set and stops it
 * otherwise. A start fills mConnectionParams, posts observer callbacks to the main handler and
 * sets mIsDiscovering. mConnectionParams is the shared state: getDiscoveredConnectionParams copies
 * from it and getHardwareState reads only whether it is empty. So before a successful discovery,
 * or after stopDiscovery clears it, the stack reports HARDWARE_NOT_SUPPORTED.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalStack extends Stack {

    public InternalStack(@NonNull Context context, @NonNull Stack.Observer observer) {
        super(context, observer);
    }

    @Override @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.INTERNAL;
    }

    @Override
    public boolean isEnabled() {
        return getHardwareState().ready();
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        // Copies the current set, which is empty until a discovery has found at least one sensor.
        cps.addAll(mConnectionParams);
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested, @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // When INTERNAL is not wanted, discovery is stopped and no entry is written to results.
        if (interested.contains(HardwareConnectorTypes.NetworkType.INTERNAL)) {
            DiscoveryResult.DiscoveryResultCode discoveryResultCode = startDiscovery();
            results.put(HardwareConnectorTypes.NetworkType.INTERNAL, discoveryResultCode);
        } else {
            stopDiscovery();
        }
    }

    @Override
    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    @Override @NonNull
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Support depends on discovery rather than on a direct sensor query, so this reads
        // NOT_SUPPORTED before the first successful startDiscovery and again after stopDiscovery.
        if (mConnectionParams.isEmpty())
            return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
    }

    //
    // PRIVATE
    //

    @NonNull
    private DiscoveryResult.DiscoveryResultCode startDiscovery() {
        // A repeat call while discovering does not rescan; the earlier set is kept and
        // DISCOVERY_ALREADY_IN_PROGRESS is returned.
        if (!mIsDiscovering) {

            // Cleared first so sensors from an earlier scan do not carry over into this one.
            mConnectionParams.clear();

            SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

            // Without the sensor service the set stays empty, which leads to
            // HARDWARE_NOT_SUPPORTED below.
            if (sm != null) {
                {
                    Sensor baromSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
                    if (baromSensor != null) {
                        L.i("startDiscovery BAROM name=", baromSensor.getName());
                        L.i("startDiscovery BAROM vendor=", baromSensor.getVendor());
                        L.i("startDiscovery BAROM version=", baromSensor.getVersion());
                        L.i("startDiscovery BAROM reporting=", getReportingModeString(baromSensor));

                        // One entry is added per sensor type found; for example, a device with
                        // only a pressure sensor and an accelerometer ends with two entries.
                        BaromConnectionParams baromCp = new BaromConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(baromCp);
                    } else {
                        L.i("startDiscovery BAROM not found");
                    }
                }
                {
                    Sensor tempSensor = sm.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                    if (tempSensor != null) {
                        L.i("startDiscovery TEMP name=", tempSensor.getName());
                        L.i("startDiscovery TEMP vendor=", tempSensor.getVendor());
                        L.i("startDiscovery TEMP version=", tempSensor.getVersion());
                        L.i("startDiscovery TEMP reporting=", getReportingModeString(tempSensor));

                        // Plain and ambient temperature sensors both become TempConnectionParams,
                        // told apart by the sensor type constant passed in.
                        TempConnectionParams tempCp = new TempConnectionParams(Sensor.TYPE_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(tempCp);
                    } else {
                        L.i("startDiscovery TEMP not found");
                    }
                }
                {
                    Sensor ambTempSensor = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                    if (ambTempSensor != null) {
                        L.i("startDiscovery AMB-TEMP name=", ambTempSensor.getName());
                        L.i("startDiscovery AMB-TEMP vendor=", ambTempSensor.getVendor());
                        L.i("startDiscovery AMB-TEMP version=", ambTempSensor.getVersion());
                        L.i("startDiscovery AMB-TEMP reporting=", getReportingModeString(ambTempSensor));

                        TempConnectionParams tempCp = new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(tempCp);
                    } else {
                        L.i("startDiscovery AMB-TEMP not found");
                    }
                }
                {
                    Sensor accelSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    if (accelSensor != null) {
                        L.i("startDiscovery ACCEL name=", accelSensor.getName());
                        L.i("startDiscovery ACCEL vendor=", accelSensor.getVendor());
                        L.i("startDiscovery ACCEL version=", accelSensor.getVersion());
                        L.i("startDiscovery ACCEL reporting=", getReportingModeString(accelSensor));

                        AccelConnectionParams accelCp = new AccelConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);
                        mConnectionParams.add(accelCp);
                    } else {
                        L.i("startDiscovery ACCEL not found");
                    }
                }
            } else {
                L.w("startDiscovery SENSOR_SERVICE not found");
            }

            // On an empty result mIsDiscovering stays false, so the next refresh scans again
            // instead of reporting discovery in progress.
            if (mConnectionParams.isEmpty()) {
                L.e("startDiscovery no sensors found");
                return DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
            } else {
                // The callbacks run later on the main handler and iterate mConnectionParams at
                // that moment, so if stopDiscovery clears the set before the post runs, the
                // observer is told about nothing.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionParams cp : mConnectionParams) {
                            mObserver.onDeviceDiscovered(cp);
                        }
                    }
                });
                mIsDiscovering = true;
                return DiscoveryResult.DiscoveryResultCode.SUCCESS;
            }
        } else {
            L.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    private void stopDiscovery() {
        L.i("stopDiscovery");
        // Clearing the set also turns getHardwareState back to HARDWARE_NOT_SUPPORTED until the
        // next discovery.
        mIsDiscovering = false;
        mConnectionParams.clear();
    }

    @SuppressLint("NewApi")
    @NonNull
    private static String getReportingModeString(@NonNull Sensor sensor) {
        // Sensor.getReportingMode exists only from API 21, so older devices get a fixed text
        // instead; the version check is why the lint warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int reportingMode = sensor.getReportingMode();
            switch (reportingMode) {
            case Sensor.REPORTING_MODE_CONTINUOUS:
                return "CONTINUOUS";
            case Sensor.REPORTING_MODE_ON_CHANGE:
                return "ON_CHANGE";
            case Sensor.REPORTING_MODE_ONE_SHOT:
                return "ONE_SHOT";
            case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                return "SPECIAL_TRIGGER";
            default:
                // Unrecognised modes keep their numeric value in the text, e.g. mode 7 gives
                // "UNKOWN_7".
                return "UNKOWN_" + reportingMode;
            }
        }

        return "Requires SDK 21+";
    }

    @NonNull
    private final Set<ConnectionParams> mConnectionParams = new HashSet<>();

    @NonNull
    private final Handler mHandler = Handler.main("InternalStack");

    @NonNull
    private final static Logger L = new Logger("InternalStack");

    @Override @NonNull
    protected Logger L() {
        return L;
    }

    /**
     * True only between a startDiscovery that found sensors and the next stopDiscovery.
     */
    private boolean mIsDiscovering;
}
