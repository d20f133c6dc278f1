/*
 * Base for firmware upgrade control point handlers. Subclasses implement the upgrade itself, its
 * progress and its cancellation, while this class provides a shared way to report to the outside.
 * Each notify method fetches the listener collection from the observer at call time and posts the
 * callbacks onto mCallbackHandler, so listeners run later rather than inside the caller.
 * postInterupt does the same for the observer's interrupt. The constructor rejects any control
 * point other than the two firmware types.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

public abstract class FCP_Helper extends ControlPointHelper {

    @NonNull private static final Logger L = new Logger("FCP_Helper");

    /**
     * Extends the control point observer with the listeners that progress and failure are reported
     * to, plus an interrupt hook called with a reason.
     */
    public static interface Observer extends ControlPointHelper.Observer {

        @NonNull
        Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();

        void interrupt(@NonNull String reason);

    }

    @NonNull private final FCP_Helper.Observer mFcpObserver;

    @NonNull private final Handler mCallbackHandler = Handler.main("FCP_Helper");

    public FCP_Helper(@NonNull FCP_Helper.Observer observer,
                      @NonNull BTLECharacteristic.Type controlPoint) {
        super(observer, controlPoint);

        mFcpObserver = observer;

        // Only the two firmware control point types pass; any other type fails construction with
        // IllegalArgumentException.
        if (!controlPoint.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT) &&
                !controlPoint.equals(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
    }

    /**
     * Returns the narrower observer type so subclasses can reach the firmware listeners and the
     * interrupt hook without casting.
     */
    @NonNull @Override
    protected FCP_Helper.Observer getObserver() {
        return mFcpObserver;
    }

    @Override
    public abstract void processPacket(@NonNull Packet packet);

    @NonNull
    public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion);

    @Override
    protected abstract void onDeviceConnected();

    @Override
    protected abstract void onDeviceNotConnected();

    public abstract void cancelFirmwareUpgrade();

    public abstract boolean isFirmwareUpgradeInProgress();

    public abstract int getFirmwareDownloadProgess();

    public abstract int getFirmwareFlashProgress();

    @Nullable
    public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();


    /**
     * The interrupt is posted instead of called, so observer.interrupt runs later on
     * mCallbackHandler even when no listeners exist; logging both the queuing and the action shows
     * that delay.
     */
    protected void postInterupt(@NonNull final String reason) {
        L.i("postInterupt queuing", reason);

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                L.i("postInterupt actioning", reason);

                mFcpObserver.interrupt(reason);
            }
        });
    }

    protected void notifyFirmwareDownloadProgressChanged(final int progressPercent, final boolean complete) {
        // Only multiples of five are logged, e.g. 0, 5 and 10, to limit log volume; listeners are
        // still told about every value, such as 7.
        if (progressPercent % 5 == 0) {
            L.v("notifyFirmwareDownloadProgressChanged", progressPercent, complete);
        }
        // The listeners are fetched now but iterated only when the posted Runnable runs; an empty
        // collection means nothing is posted.
        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();

        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener listener : listeners) {
                    listener.onFirmwareDownloadProgressChanged(progressPercent, complete);
                }
            }
        });
    }

    protected void notifyFirmwareFlashProgressChanged(final int progressPercent, final boolean complete) {
        if (progressPercent % 5 == 0) {
            L.v("notifyFirmwareFlashProgressChanged", progressPercent, complete);
        }

        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();

        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener listener : listeners) {
                    listener.onFirmwareFlashProgressChanged(progressPercent, complete);
                }
            }
        });
    }
    
    /**
     * Failures are always logged, unlike progress values, which are logged only at multiples of
     * five.
     */
    protected void notifyFirmwareUpgradeFailed(@NonNull final FirmwareUpgrade.FirmwareUpgradeResult error) {
        L.v("notifyFirmwareUpgradeFailed", error);
        
        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();

        if (listeners.isEmpty()) {
            return;
        }
        
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener listener : listeners) {
                    listener.onFirmwareUpgradeFailed(error);
                }                
            }
        });
    }
}
