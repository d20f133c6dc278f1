/*
 * Tracks the Bluetooth adapter's power state and reports each broadcast change to
 * onBtleStateChanged, with the new and previous values. start reads the adapter's current state
 * before registering for ACTION_STATE_CHANGED. Because of that, when an adapter exists, the first
 * callback's previous value matches the real state rather than UNKNOWN. BtleState maps the
 * adapter's int state constants to enum values and back.
 */
package com.ralrevio.common.intents;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * A basic IntentListener that notifies of BTLE state changes.
 */
public class BluetoothIntentListener extends GlobalIntentListener {

    private static final Logger logger = new Logger("BluetoothIntentListener");

    /**
     * Each constant stores the matching BluetoothAdapter state code; UNKNOWN uses -1, which is
     * also the fallback for a missing or unrecognised code.
     */
    public enum BtleState {
        DISABLED(BluetoothAdapter.STATE_OFF),
        DISABLING(BluetoothAdapter.STATE_TURNING_OFF),
        ENABLED(BluetoothAdapter.STATE_ON),
        ENABLING(BluetoothAdapter.STATE_TURNING_ON),
        UNKNOWN(-1);

        /**
         * Cached once because values() builds a new array on every call, and fromCode scans this
         * array on every broadcast.
         */
        @NonNull
        public static final BtleState[] VALUES = BtleState.values();

        private final byte code;

        BtleState(int code) {
            this.code = (byte) code;
        }

        public boolean enabled() {
            return this == ENABLED;
        }

        public byte getCode() {
            return code;
        }

        @Nullable
        public static BtleState fromCode(int code) {
            // A linear scan over five entries; the byte field widens to int for the comparison, so
            // -1 matches UNKNOWN.
            for (BtleState value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            // Returns null for any code that no constant holds, and onReceive replaces that null
            // with UNKNOWN.
            return null;
        }
    }

    @NonNull
    private BtleState state = BtleState.UNKNOWN;

    @Override
    public boolean start(@NonNull Context inContext) {
        BluetoothManager manager = (BluetoothManager) inContext.getSystemService(Context.BLUETOOTH_SERVICE);

        // If the service or adapter is missing, state keeps its earlier value (UNKNOWN at first),
        // but registration still goes ahead.
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();

            if (adapter != null) {
                switch (adapter.getState()) {
                    case BluetoothAdapter.STATE_OFF:
                        state = BtleState.DISABLED;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        state = BtleState.ENABLED;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        state = BtleState.DISABLING;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        state = BtleState.ENABLING;
                        break;
                    default:
                        state = BtleState.UNKNOWN;
                        break;
                }
            }
        }

        // state is refreshed before super.start, so it is overwritten even when the listener is
        // already running and no new registration happens.
        return super.start(inContext);
    }

    protected void onBtleStateChanged(@NonNull BtleState stateNew, @NonNull BtleState statePrev) {
    }

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        assert (action != null);
        assert (intent != null);

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing EXTRA_STATE defaults to -1, which fromCode maps to UNKNOWN.
            int stateCode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BtleState.UNKNOWN.getCode());
            BtleState stateNew = BtleState.fromCode(stateCode);

            if (stateNew == null) {
                logger.e("onReceive ACTION_STATE_CHANGED invalid stateCode", stateCode);
                stateNew = BtleState.UNKNOWN;
            }

            BtleState statePrev = state;
            // There is no equality check, so the callback also fires when the new state equals the
            // previous one; it runs before the field is updated.
            onBtleStateChanged(stateNew, statePrev);

            state = stateNew;
        }
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        assert (filter != null);

        // This is the only action registered, so onReceive ignores every other action.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
