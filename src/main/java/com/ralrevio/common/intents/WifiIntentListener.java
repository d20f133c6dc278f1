/*
 * Turns Wi-Fi system broadcasts into typed callbacks for subclasses. populateFilter adds seven
 * WifiManager actions, and the final onReceive switches on those same actions, reads each intent's
 * extras, maps raw states onto the nested WifiConnectionState and WifiState enums, and calls the
 * matching empty protected hook. For connection-state and supplicant-state events it keeps the
 * last value seen in an instance field, so those two hooks fire only when the value changes and
 * also get the previous value. Scan results are read from WifiManager rather than from the intent.
 */
package com.ralrevio.common.intents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.util.List;

/**
 * Handles WIFI events.
 */
public class WifiIntentListener extends GlobalIntentListener {

    @SuppressWarnings("unused")
    private static final Logger L = new Logger("WifiIntentListener");

    /**
     * Generalized from NetworkInfo.State
     */
    public enum WifiConnectionState {
        /**
         * Codes 0 to 4 follow declaration order; they are what getCode returns and what fromCode
         * accepts.
         */
        DISCONNECTED(0),
        CONNECTING(1),
        CONNECTED(2),
        DISCONNECTING(3),
        UNKNOWN(4);

        /**
         * Caching values() once spares the fromCode loop the fresh array that values() returns on
         * each call.
         */
        @NonNull
        public static final WifiConnectionState[] VALUES = values();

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

        @Nullable
        public static WifiConnectionState fromCode(int code) {
            for (WifiConnectionState val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }

        @NonNull
        public static WifiConnectionState fromNetworkInfoState(@NonNull NetworkInfo.State state) {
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
                default:
                    Logger.assert_(state);
                    return UNKNOWN;
            }
        }
    }

    /**
     * Literal from WifiManager
     */
    public enum WifiState {
        /**
         * Wi-Fi is disabled.
         */
        DISABLED(1),
        /**
         * Wi-Fi is in the process of being disabled.
         */
        DISABLING(0),
        /**
         * Wi-Fi is enabled.
         */
        ENABLED(3),
        /**
         * Wi-Fi is in the process of being enabled.
         */
        ENABLING(2),
        /**
         * Wi-Fi is in an unknown state.
         */
        UNKNOWN(4);

        @NonNull
        public static final WifiState[] VALUES = values();

        private final byte code;

        /**
         * Codes are the WifiManager WIFI_STATE_* integers carried in EXTRA_WIFI_STATE, which is
         * why they differ from declaration order; for example, 3 maps to ENABLED and 0 to
         * DISABLING.
         */
        WifiState(int code) {
            this.code = (byte) code;
        }

        public boolean enabled() {
            return this == ENABLED;
        }

        public byte getCode() {
            return code;
        }

        @Nullable
        public static WifiState fromCode(int code) {
            for (WifiState val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * Cached last WifiConnectionState, set to define prev, set to new in order to detect duplicates
     */
    @Nullable
    private WifiConnectionState mLastWifiState = null;

    /**
     * Cached last SupplicantState, set to define prev, set to new in order to detect duplicates
     */
    @Nullable
    private SupplicantState mLastSuppState;

    /**
     * These hooks are empty and are called only from onReceive, which is final, so subclasses
     * override just the ones they need.
     */
    protected void onNetworkIdsChanged() {
    }

    /**
     * bssid and wifiInfo come from optional extras and can be null even for a connected network.
     */
    protected void onNetworkConnected(@NonNull NetworkInfo networkInfo,
                                      @Nullable String bssid,
                                      @Nullable WifiInfo wifiInfo) {
    }

    protected void onNetworkNotConnected(NetworkInfo networkInfo) {
    }

    protected void onWifiStateChanged(@NonNull WifiState state, @NonNull WifiState prevState) {
    }

    protected void onScanResultsAvailable(@NonNull List<ScanResult> scanResults) {
    }

    protected void onSupplicantStateChanged(@NonNull SupplicantState state,
                                            @NonNull SupplicantState prevState,
                                            boolean authError) {
    }

    protected void onWifiConnectionStateChanged(@NonNull WifiConnectionState state,
                                                @NonNull WifiConnectionState prevState) {
    }

    protected void onRssiChanged(int dbm) {
    }

    protected void onSupplicantConnectionChanged(boolean supplicantConnected) {
    }

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        // A case that returns early skips its hook and leaves the cached states unchanged.
        switch (action) {

            case WifiManager.NETWORK_IDS_CHANGED_ACTION:
                onNetworkIdsChanged();
                break;

            case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Without a NetworkInfo or its state, neither the connect hooks nor the
                // connection-state hook runs.
                if (networkInfo == null) {
                    return;
                }
                NetworkInfo.State netState = networkInfo.getState();
                if (netState == null) {
                    return;
                }

                // Handle onNetworkConnected / onNetworkNotConnected
                switch (netState) {
                    // Only CONNECTED goes to onNetworkConnected; every other state, CONNECTING
                    // included, goes to onNetworkNotConnected, and this happens on every broadcast
                    // with no duplicate check.
                    case CONNECTED:
                        String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        onNetworkConnected(networkInfo, bssid, wifiInfo);
                        break;
                    default:
                        onNetworkNotConnected(networkInfo);
                        break;
                }

                // Handle onWifiConnectionStateChanged
                WifiConnectionState wifiState = WifiConnectionState.fromNetworkInfoState(netState);
                // The first broadcast always fires, with UNKNOWN as the previous state; for
                // example, CONNECTED, CONNECTED, DISCONNECTED gives two calls: (CONNECTED,
                // UNKNOWN), then (DISCONNECTED, CONNECTED).
                if ((mLastWifiState == null) || (mLastWifiState != wifiState)) {
                    if (mLastWifiState == null) {
                        mLastWifiState = WifiConnectionState.UNKNOWN;
                    }
                    onWifiConnectionStateChanged(wifiState, mLastWifiState);
                    mLastWifiState = wifiState;
                }
                break;
            }

            case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                // A missing extra gives -1, which has no WifiState, so it is logged and treated as
                // UNKNOWN rather than dropping the event.
                int stateCode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                WifiState state = WifiState.fromCode(stateCode);
                if (state == null) {
                    L.e("onReceive WIFI_STATE_CHANGED_ACTION invalid stateCode", stateCode);
                    state = WifiState.UNKNOWN;
                }

                // The previous state comes from the intent, not from a cache, so this hook fires
                // on every broadcast, even when both values are the same.
                int prevStateCode = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
                WifiState prevState = WifiState.fromCode(prevStateCode);
                if (prevState == null) {
                    L.e("onReceive WIFI_STATE_CHANGED_ACTION invalid prevStateCode", prevStateCode);
                    prevState = WifiState.UNKNOWN;
                }

                onWifiStateChanged(state, prevState);

                break;
            }

            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                SupplicantState suppState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                if (suppState == null) {
                    return;
                }

                int supplicantErrorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                // True only when the error extra equals ERROR_AUTHENTICATING; a missing extra
                // gives -1 and so false.
                boolean authError = supplicantErrorCode == WifiManager.ERROR_AUTHENTICATING;

                // Same duplicate filter as the connection state: the first value gets
                // UNINITIALIZED as its previous state, and an auth error arriving with an
                // unchanged state is not passed on.
                if ((mLastSuppState == null) || (mLastSuppState != suppState)) {
                    if (mLastSuppState == null) {
                        mLastSuppState = SupplicantState.UNINITIALIZED;
                    }
                    onSupplicantStateChanged(suppState, mLastSuppState, authError);
                    mLastSuppState = suppState;
                }

                break;
            }

            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
                // Each null link (context, application context, service, result list) ends
                // handling without calling onScanResultsAvailable.
                Context context = getContext();
                if (context == null) {
                    return;
                }
                context = context.getApplicationContext();
                if (context == null) {
                    return;
                }
                // The WifiManager is taken from the application context, which is the case the
                // WifiManagerLeak lint check accepts, so the suppression only quiets the check on
                // this line.
                @SuppressLint("WifiManagerLeak")
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return;
                }
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults == null) {
                    return;
                }
                onScanResultsAvailable(scanResults);
                break;
            }

            case WifiManager.RSSI_CHANGED_ACTION: {
                // A missing extra gives 0 dBm, which the hook cannot tell apart from a real
                // reading of 0.
                int dbm = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                onRssiChanged(dbm);
                break;
            }

            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION: {
                // A missing extra reads as disconnected.
                boolean supplicantConnected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                onSupplicantConnectionChanged(supplicantConnected);
                break;
            }

        }
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }
}
