package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.util.List;

/**
 * A wrapper for Wifi network related intents
 *
 * @see android.net.wifi.WifiManager#NETWORK_IDS_CHANGED_ACTION
 * @see android.net.wifi.WifiManager#NETWORK_STATE_CHANGED_ACTION
 * @see android.net.wifi.WifiManager#RSSI_CHANGED_ACTION
 * @see android.net.wifi.WifiManager#SCAN_RESULTS_AVAILABLE_ACTION
 * @see android.net.wifi.WifiManager#SUPPLICANT_CONNECTION_CHANGE_ACTION
 * @see android.net.wifi.WifiManager#SUPPLICANT_STATE_CHANGED_ACTION
 * @see android.net.wifi.WifiManager#WIFI_STATE_CHANGED_ACTION
 * @see android.net.wifi.WifiManager#ERROR_AUTHENTICATING
 */
public class WifiIntentListener extends GlobalIntentListener {

    /**
     * Tag used for the error logs written when a broadcast carries an unrecognised Wifi state
     * code.
     */
    private final static Logger L = new Logger("WifiIntentListener");

    /**
     * @see NetworkInfo.State
     */
    public enum WifiConnectionState {
        /**
         * These codes are this enum's own and are narrowed to a byte. fromCode only recognises 0
         * to 4.
         */
        DISCONNECTED(0), CONNECTING(1), CONNECTED(2), DISCONNECTING(3), UNKNOWN(4);

        /**
         * Cached because values() returns a new array on every call, and fromCode scans it on each
         * lookup.
         */
        public final static @NonNull WifiConnectionState[] VALUES = WifiConnectionState.values();

        private final byte code;

        WifiConnectionState(int code) {
            this.code = (byte) code;
        }

        public boolean connected() {
            return this == CONNECTED;
        }

        public boolean disconnected() {
            return this == DISCONNECTED;
        }

        public byte getCode() {
            return code;
        }

        public boolean isConnecting() {
            return this == CONNECTING;
        }

        /**
         * Returns null for any code not listed, e.g. -1 or 7, so callers must choose a fallback.
         */
        public @Nullable
        static WifiConnectionState fromCode(int code) {
            for (WifiConnectionState val : VALUES) {
                if (val.code == code)
                    return val;
            }
            return null;
        }

        /**
         * SUSPENDED is reported as DISCONNECTED. Any state not listed logs an assertion and
         * becomes UNKNOWN rather than null.
         */
        public static @NonNull
        WifiConnectionState fromNetworkInfoState(@NonNull NetworkInfo.State state) {
            switch (state) {
                case CONNECTED:
                    return CONNECTED;
                case CONNECTING:
                    return CONNECTING;
                case DISCONNECTED:
                    return DISCONNECTED;
                case DISCONNECTING:
                    return DISCONNECTING;
                case SUSPENDED:
                    return DISCONNECTED;
                case UNKNOWN:
                    return UNKNOWN;
            }
            Logger.assert_(state);
            return UNKNOWN;
        }

    }

    /**
     * @see WifiManager#WIFI_STATE_DISABLING
     */
    public enum WifiState {
        /**
         * These codes must stay equal to the WifiManager.WIFI_STATE_* constants: EXTRA_WIFI_STATE
         * values go straight into fromCode. For example, 3 becomes ENABLED.
         */
        DISABLED(1), DISABLING(0), ENABLED(3), ENABLING(2), UNKNOWN(4);

        public final static @NonNull WifiState[] VALUES = WifiState.values();

        private final byte code;

        WifiState(int code) {
            this.code = (byte) code;
        }

        public boolean enabled() {
            return this == ENABLED;
        }

        public byte getCode() {
            return code;
        }

        public @Nullable
        static WifiState fromCode(int code) {
            for (WifiState val : VALUES) {
                if (val.code == code)
                    return val;
            }
            return null;
        }
    }

    /**
     * Null until the first NETWORK_STATE_CHANGED_ACTION is handled, so the first event is always
     * reported as a change.
     */
    private @Nullable
    WifiConnectionState mLastWifiState = null;
    /**
     * Null until the first supplicant state broadcast is handled; see the
     * SUPPLICANT_STATE_CHANGED_ACTION branch.
     */
    private @Nullable
    SupplicantState mLastSuppState;

    /**
     * Indicates we connected to a Wifi network
     *
     * @param bssid may be null
     * @param wifiInfo may be null
     */
    protected void onNetworkConnected(@NonNull NetworkInfo networkInfo, @Nullable String bssid,
                                      @Nullable WifiInfo wifiInfo) {
    }

    /**
     * The list of configured networks changed
     */
    protected void onNetworkIdsChanged() {
    }

    /**
     * Indicates the Wifi network state changed to anything other than connected
     */
    protected void onNetworkNotConnected(NetworkInfo networkInfo) {
    }

    /**
     * Final so every action goes through this dispatch. Subclasses react only through the
     * protected callbacks.
     */
    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {

        switch (action) {
            case WifiManager.NETWORK_IDS_CHANGED_ACTION: // The list of configured networks changed
            {
                onNetworkIdsChanged();
            }
            break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION: // Indicates that the state of Wifi connectivity changed
            {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A broadcast without network info or a state is dropped, with no callback and no
                // change to mLastWifiState.
                if (networkInfo == null)
                    break;

                final NetworkInfo.State netState = networkInfo.getState();
                if (netState == null)
                    break;

                // The connected/not-connected callback fires on every broadcast, even a repeated
                // state. It runs before the deduplicated onWifiConnectionStateChanged.
                switch (netState) {
                    case CONNECTED: {
                        final String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                        final WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        onNetworkConnected(networkInfo, bssid, wifiInfo);
                    }
                    break;

                    default:
                        onNetworkNotConnected(networkInfo);
                        break;
                }

                // Notify change in WifiConnectionState
                final WifiConnectionState wifiState = WifiConnectionState.fromNetworkInfoState(netState);
                // On the first event the previous state is given as UNKNOWN. A first CONNECTED
                // gives (CONNECTED, UNKNOWN); a first UNKNOWN gives (UNKNOWN, UNKNOWN).
                if (mLastWifiState == null || mLastWifiState != wifiState) {
                    if (mLastWifiState == null)
                        mLastWifiState = WifiConnectionState.UNKNOWN;
                    onWifiConnectionStateChanged(wifiState, mLastWifiState);
                    mLastWifiState = wifiState;
                }
            }
            break;

            case WifiManager.RSSI_CHANGED_ACTION: // Indicates the received signal strength indicator of the current 802.11 network has changed
            {
                // A missing extra is passed on as 0 dBm.
                final int dbm = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                onRssiChanged(dbm);
            }
            break;

            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: // A scan of access points has finished
            {
                // Scan results are read from WifiManager, not from the intent, so a start context
                // is needed. Any null along the way drops the event.
                final Context context = getStartContext();
                if (context == null)
                    break;
                final Context applicationContext = context.getApplicationContext();
                if (applicationContext == null)
                    break;
                final WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null)
                    break;
                final List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults == null)
                    break;
                onScanResultsAvailable(scanResults);
            }
            break;

            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION: // Indicates a change in the connection state of the Wifi supplicant to the Wifi network
            {
                // A missing extra is reported as disconnected.
                final boolean supplicantConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                onSupplicantConnectionChanged(supplicantConnected);
            }
            break;

            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: // Broadcast intent action indicating that the state of establishing a connection to an access point has changed
            {
                final SupplicantState suppState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (suppState == null)
                    break;
                // -1 when the extra is absent, which makes authError false.
                final int supplicantErrorCode = intent.getIntExtra("supplicantError", -1);
                final boolean authError = supplicantErrorCode == WifiManager.ERROR_AUTHENTICATING;
                // authError is only delivered when the state differs from the last one. An
                // authentication error on a repeated state is not reported. The first event is
                // given UNINITIALIZED as its previous state.
                if (mLastSuppState == null || mLastSuppState != suppState) {
                    if (mLastSuppState == null)
                        mLastSuppState = SupplicantState.UNINITIALIZED;
                    onSupplicantStateChanged(suppState, mLastSuppState, authError);
                    mLastSuppState = suppState;
                }
            }
            break;

            case WifiManager.WIFI_STATE_CHANGED_ACTION: // Indicates that Wifi has been enabled, disabled, enabling, disabling, or unknown
            {
                // This branch does no deduplication, so every broadcast is forwarded. A missing or
                // unrecognised code, including the -1 default, is logged and mapped to UNKNOWN.
                final int stateCode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                WifiState state = WifiState.fromCode(stateCode);
                if (state == null) {
                    L.e("onReceive WIFI_STATE_CHANGED_ACTION invalid stateCode", stateCode);
                    state = WifiState.UNKNOWN;
                }

                final int prevStateCode = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
                WifiState prevState = WifiState.fromCode(prevStateCode);
                if (prevState == null) {
                    L.e("onReceive WIFI_STATE_CHANGED_ACTION invalid prevStateCode", prevStateCode);
                    prevState = WifiState.UNKNOWN;
                }

                onWifiStateChanged(state, prevState);

            }
            break;
        }
    }

    /**
     * The signal strength has changed
     *
     * @param dbm signal strength.
     */
    protected void onRssiChanged(int dbm) {
    }

    /**
     * Discovered the list of nearby access points
     *
     * @param scanResults nearby ScanResults.
     */
    protected void onScanResultsAvailable(@NonNull List<ScanResult> scanResults) {
    }

    /**
     * The supplicant connection status changed to supplicantConnected
     *
     * @param supplicantConnected true if the connection was established, false if it was lost.
     */
    protected void onSupplicantConnectionChanged(boolean supplicantConnected) {
    }

    /**
     * The supplicant state changed
     *
     * @param state supplicant state.
     * @param prevState supplicant previous state.
     * @param authError Whether the error was caused due to authentication failure (wrong key)
     */
    protected void onSupplicantStateChanged(@NonNull SupplicantState state, @NonNull SupplicantState prevState, boolean authError) {
    }

    /**
     * The Wifi connection state changed
     *
     * @param state state.
     * @param prevState prevState
     */
    protected void onWifiConnectionStateChanged(@NonNull WifiConnectionState state, @NonNull WifiConnectionState prevState) {
    }

    /**
     * The Wifi adapter state changed
     *
     * @param state Wifi new state.
     * @param prevState previous Wifi state.
     */
    protected void onWifiStateChanged(@NonNull WifiState state, @NonNull WifiState prevState) {
    }

    /**
     * Final and must list every action handled in onReceive. An action not added here never
     * reaches it.
     */
    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION); // The list of configured networks changed
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // Indicates that the state of Wifi connectivity changed
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION); // Indicates the received signal strength indicator of the current 802.11 network has changed
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); // A scan of access points has finished
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION); // Indicates a change in the connection state of the Wifi supplicant to the Wifi network
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION); // Broadcast intent action indicating that the state of establishing a connection to an access point has changed
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // Indicates that Wifi has been enabled, disabled, enabling, disabling, or unknown
    }

}
