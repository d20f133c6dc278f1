/*
 * Runs one ANT+ async scan for a single sensor type and forwards what it finds to an
 * AntDiscovery.DiscoveryCallback. The constructor fixes the PCC class and one ScanResultReceiver,
 * startScan obtains and stores an AsyncScanController, and stopScan closes it. Both hold the
 * scanState lock, so a start and a stop never interleave. Every forwarded result is tagged with
 * the ANT_PLUS network type and this scanner's sensor type.
 */
package com.ralrevio.connector.conn.stacks.ant.discovery;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.AsyncScanResultDeviceInfo;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController.IAsyncScanResultReceiver;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams.AntNetworkType;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams.AntSensorType;
import com.ralrevio.connector.conn.stacks.ant.AntSettings;

import java.lang.reflect.Method;

import static com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams.AntSensorType.ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR;

/**
 * Starts and stops an ANT+ async scan for a single sensor type.
 * <p>
 * The scan is requested by reflection on the PCC class matching the sensor type, calling its
 * requestAsyncScanController method. Bike speed and cadence sensors use the
 * IBikeSpdCadAsyncScanResultReceiver variant, all other sensors the IAsyncScanResultReceiver one.
 */
class AntPlusSensorAsyncScanner {

    private final static Logger LOG = new Logger("AntPlusSensorAsyncScanner");

    private static final AntNetworkType NETWORK_TYPE = AntNetworkType.ANT_PLUS;

    private final Class<?> pccClass;

    private final AntSensorType sensorType;

    private final IAsyncScanResultReceiver resultReceiver;

    /**
     * scanRequested is true when a scan controller was obtained for the current scan.
     */
    private static class ScanState {
        boolean scanRequested;
        AsyncScanController<?> scanController;
    }

    private final ScanState scanState = new ScanState();

    /**
     * The receiver is built once and reused for every scan; a sensor type with no PCC class leaves
     * pccClass null.
     */
    AntPlusSensorAsyncScanner(final AntSensorType sensorType, final AntDiscovery.DiscoveryCallback discoveryCallback) {
        this.sensorType = sensorType;
        this.resultReceiver = new ScanResultReceiver(discoveryCallback);
        this.pccClass = getPccClass(sensorType);

        scanState.scanRequested = false;
        scanState.scanController = null;
    }

    /**
     * @return the ANT+ PCC Class used by this class to initiate scanning for the specified sensor type.
     */
    private static Class<?> getPccClass(AntSensorType sensorType) {
        // The combined speed and cadence sensor shares the cadence PCC, and the receiver's combo
        // filter later tells the two apart; types not listed here return null.
        Class<?> result = null;
        switch (sensorType) {
            case ANTPLUS_HEART_RATE_SENSOR:
                result = AntPlusHeartRatePcc.class;
                break;
            case ANTPLUS_BIKE_CADENCE_SENSOR:
                result = AntPlusBikeCadencePcc.class;
                break;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                result = AntPlusBikeCadencePcc.class;
                break;
            case ANTPLUS_BIKE_POWER_SENSOR:
                result = AntPlusBikePowerPcc.class;
                break;
            case ANTPLUS_BIKE_SPEED_SENSOR:
                result = AntPlusBikeSpeedDistancePcc.class;
                break;
            case ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR:
                result = AntPlusStrideSdmPcc.class;
                break;
            default:
                break;
        }
        return result;
    }

    AntSensorType getSensorType() {
        return sensorType;
    }

    boolean startScan(Context context) {
        synchronized (scanState) {
            // While a controller is held, further starts return true without requesting another.
            if (scanState.scanRequested) {
                return true;
            }

            try {
                // If pccClass is null, getSimpleName here throws NullPointerException, which the
                // outer handler catches, so startScan returns false for unsupported sensor types.
                LOG.d("Attempting requestAsyncScanController on " + pccClass.getSimpleName());
                Method requestAccess = null;

                if (sensorType.isBikeSpeedOrCadenceSensor())
                    requestAccess = pccClass.getMethod("requestAsyncScanController", Context.class, int.class, IBikeSpdCadAsyncScanResultReceiver.class);
                else
                    requestAccess = pccClass.getMethod("requestAsyncScanController", Context.class, int.class, IAsyncScanResultReceiver.class);

                try {
                    LOG.d("Requesting start scan for " + sensorType);
                    // The target is null because the looked-up method is static; the proximity
                    // threshold is read from AntSettings on each start, and a failure inside
                    // invoke is caught by the inner handler, leaving scanRequested false.
                    Object result = requestAccess.invoke(null, context, AntSettings.getSearchProximityThreshold(context), resultReceiver);
                    if (result instanceof AsyncScanController<?>)
                        scanState.scanController = (AsyncScanController<?>) result;
                    // scanRequested becomes true only when invoke returned an AsyncScanController;
                    // a null or other result keeps it false, so the next startScan tries again.
                    scanState.scanRequested = null != scanState.scanController;
                } catch (Exception e) {
                    LOG.e("Could not process 'request scan' in ANT+ API, " + e.getMessage());
                }


            } catch (Exception e) {
                LOG.e("Could not find 'request scan' in ANT+ API, " + e.getMessage());
            }

            return scanState.scanRequested;
        }
    }

    /**
     * Closes the held controller if there is one and always clears the flag, so calling it with no
     * scan running only resets state and the next startScan requests a new controller.
     */
    void stopScan() {
        synchronized (scanState) {
            if (null != scanState.scanController) {
                LOG.d("Stopping scan for " + sensorType);
                scanState.scanController.closeScanController();
                scanState.scanController = null;
            }
            scanState.scanRequested = false;
        }
    }


    /**
     * Forwards scan results to the discovery callback. For bike speed/cadence scans, only results
     * whose combo flag matches the scanned sensor type (combined or single) are forwarded.
     */
    private class ScanResultReceiver implements IBikeSpdCadAsyncScanResultReceiver, IAsyncScanResultReceiver {

        private final AntDiscovery.DiscoveryCallback listener;

        public ScanResultReceiver(AntDiscovery.DiscoveryCallback discoveryCallback) {
            this.listener = discoveryCallback;
        }

        @Override
        public void onSearchResult(AsyncScanResultDeviceInfo deviceFound) {
            // Handles plain scan results and, through the bike overload below, filtered bike speed
            // and cadence results; the listener gets the device number, whether it is already
            // connected, and its display name.
            int deviceNumber = deviceFound.getAntDeviceNumber();
            boolean alreadyConnected = deviceFound.isAlreadyConnected();
            String deviceName = deviceFound.getDeviceDisplayName();
            listener.onDeviceFound(NETWORK_TYPE, getSensorType(), deviceNumber, alreadyConnected, deviceName);
        }

        @Override
        public void onSearchStopped(RequestAccessResult reasonStopped) {
            AntSensorType sensorType = getSensorType();
            // SUCCESS and USER_CANCELLED are logged at debug level, any other reason as a warning;
            // the listener is told nothing in either case.
            if (RequestAccessResult.SUCCESS == reasonStopped || RequestAccessResult.USER_CANCELLED == reasonStopped)
                LOG.d(sensorType + " scan stopped. Reason=" + reasonStopped);
            else
                LOG.w(sensorType + " scan stopped. Reason=" + reasonStopped);
        }

        /**
         * Worked cases: a combined-sensor scanner forwards a result whose combo flag is true (true
         * == true) and drops a single sensor (false == true); a cadence-only or speed-only scanner
         * does the reverse.
         */
        private boolean matchesSensorType(boolean isSpdAndCadComboSensor) {
            return isSpdAndCadComboSensor == (ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR == getSensorType());
        }

        @Override
        public void onSearchResult(BikeSpdCadAsyncScanResultDeviceInfo deviceFound) {
            // A matching result is unwrapped to its resultInfo and handled by the plain
            // onSearchResult, so both paths report the same fields.
            if (matchesSensorType(deviceFound.isSpdAndCadComboSensor))
                onSearchResult(deviceFound.resultInfo);
        }
    }
}
