/*
 * Adapts the ANT radio to the shared Stack contract. Construction sets the ANT plugin log level,
 * builds a discovery manager whose callbacks are forwarded to the observer, starts a channel-state
 * listener and binds ANTService; shutdown undoes those steps. Hardware state comes from ANTService
 * until the channel listener first reports. After that, a cached value guarded by mustLock is
 * returned, and change events reach the observer only when that value differs. A drop from two or
 * more available channels to none is handled as if the service had been unbound.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.utility.log.LogAnt;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Map;
import java.util.Set;

/**
 * ANT Stack implementation.
 */
@SuppressWarnings("WeakerAccess")
public class ANTStack extends Stack {

    @NonNull
    private final static Logger logger = new Logger("ANTStack");

    @NonNull
    private final ANTDiscoveryManager2 mAntDiscoveryManager;

    /**
     * Holds the cached hardware state. Every read and write of state happens while synchronized on
     * the single mustLock instance, so the listener callback and callers of getHardwareState see a
     * consistent value.
     */
    private static class MustLock {
        /**
         * Null until the channel listener's first onStateChange; null means the state must be
         * asked of ANTService directly.
         */
        @Nullable HardwareConnectorEnums.HardwareConnectorState state;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    // API

    public ANTStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer);

        // A failure to set the ANT log level is only logged, so construction still completes.
        try {
            if (AppEnv.isDebug(context)) {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);
            }
        } catch (Exception e) {
            logger.w("ANTStack Exception calling setDebugLevel", e);
        }

        // Discovery events are not handled here; each of the three callbacks is passed straight to
        // the observer given to the constructor.
        mAntDiscoveryManager = new ANTDiscoveryManager2(context) {
            @Override
            protected  void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
                observer.onDeviceDiscovered(connectionParams);
            }

            @Override
            protected void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
                observer.onDiscoveredDeviceLost(connectionParams);
            }

            @Override
            protected void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams cp, int rssiDbm) {
                observer.onDiscoveredDeviceRssiChanged(cp, rssiDbm);
            }
        };

        // The listener field is declared further down, but field initializers run before this
        // constructor body, so it is already set here.
        mANTChannelIntentListener.start(context);

        ANTService.bind(context);
    }

    /**
     * Populate cps with the ConnectionParams' of all discovered devices.
     */
    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        mAntDiscoveryManager.getDiscoveredConnectionParams(cps);
    }

    /**
     * @return the current state of the ANT hardware.
     */
    @Override
    @NonNull
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        synchronized (mustLock) {
            if (mustLock.state == null) {
                // Before any channel report there is no cached value, so ANTService is queried on
                // every call.
                return ANTService.getHardwareState(mContext);
            } else {
                return mustLock.state;
            }
        }
    }

    /**
     * @return the type of network this stack represents.
     */
    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.ANT;
    }

    /**
     * @return true if discovering.
     */
    @Override
    public boolean isDiscovering() {
        return mAntDiscoveryManager.isDiscovering();
    }

    /**
     * @return true if the ANT hardware is ready.
     */
    @Override
    public boolean isEnabled() {
        // Goes through getHardwareState, so once the listener has reported it reflects the cached
        // state rather than a fresh ANTService query.
        return getHardwareState() == HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
    }

    /**
     * Refreshes the discovery state using the current hardware state.
     *
     * @param interested discoveredConnectionParams will only be populated for these network types.
     * @param results    populated with results for the discovery (if requested).
     */
    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested,
                                      @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // The discovery manager decides what to do from the hardware state current at the moment
        // of the call.
        mAntDiscoveryManager.refreshDiscoveryState(getHardwareState(), interested, results);
    }

    @Override
    public void shutdown() {
        logger.i("shutdown");
        super.shutdown();

        mAntDiscoveryManager.shutdown();
        mANTChannelIntentListener.stop();
        ANTService.unbind();
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    //region Bike Channel State Receiver & ANT Interference

    @NonNull
    private final ANTChannelIntentListener mANTChannelIntentListener = new ANTChannelIntentListener() {

        // Channel count from the previous report, starting at 0. The parameter of the same name
        // shadows it, which is why the comparisons below use this.
        int numChannelsAvailable = 0;

        @Override
        protected void onStateChange(boolean newChannelsAvailable, int numChannelsAvailable) {
            logger.i("<< ANT onStateChange newChannelsAvailable=" + newChannelsAvailable, "numChannelsAvailable=" + numChannelsAvailable);

            HardwareConnectorEnums.HardwareConnectorState state;

            // Any free channel counts as ready hardware; with none, the state is asked of
            // ANTService instead.
            if (numChannelsAvailable > 0) {
                state = HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
            } else {
                state = ANTService.getHardwareState(mContext);
            }

            synchronized (mustLock) {
                // Only the first state, or one different from the cached state, reaches the
                // observer; repeated reports of the same state are dropped. The observer is called
                // while the lock is still held.
                if (mustLock.state == null || mustLock.state != state) {
                    mustLock.state = state;
                    mObserver.onHardwareStateChanged(ANTStack.this, state);
                }
            }

            // For example, going from 3 to 0 is suspicious, but going from 1 to 0 or from 3 to 1
            // is not.
            boolean suspiciousChannelLoss = (this.numChannelsAvailable >= 2 && numChannelsAvailable == 0);
            if (suspiciousChannelLoss) {
                logger.e("onStateChange suspicious channel loss", this.numChannelsAvailable, "to", numChannelsAvailable);

                // Treat the sudden loss of all channels as the service having been unbound
                ANTService.handleEventUnbound();
            }

            // Stored after the check so the next report is compared against this one.
            this.numChannelsAvailable = numChannelsAvailable;
        }

    };

    //endregion Bike Channel State Receiver & ANT Interference

}
