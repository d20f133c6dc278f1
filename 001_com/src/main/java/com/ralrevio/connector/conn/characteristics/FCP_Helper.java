/*
 * Abstract base for helpers that drive a device's firmware control point characteristic during a
 * firmware upgrade. The constructor accepts only a FIRMWARE_CONTROL_POINT characteristic and keeps
 * it along with a firmware-specific Observer, which supplies the listeners to notify and an
 * interupt hook. Subclasses implement the upgrade itself, its progress and result queries, and
 * packet handling. The inner FirmwareUpgradeNotifier holds the last reported download and flash
 * progress and posts changes and failures to the observer's listeners on this helper's handler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

public abstract class FCP_Helper extends ControlPointHelper {

    public interface Observer extends ControlPointHelper.Observer {

        public void interupt(boolean interupt);

        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();

    }

    private static final Logger log = new Logger("FCP_Helper");

    private final BTLECharacteristic characteristic;

    /**
     * Kept in its own field with the narrower type, so getObserver can return an
     * FCP_Helper.Observer without a cast.
     */
    private final FCP_Helper.Observer observer;

    protected BTLECharacteristic getFpcCharacterisitic() {
        return characteristic;
    }

    /**
     * Created when the helper is constructed, so it posts to that thread's looper, and every
     * notifier callback runs there.
     */
    private final Handler handler = new Handler();

    @Override
    protected FCP_Helper.Observer getObserver() {
        return observer;
    }

    public abstract void onDeviceConnected();

    public abstract void onDeviceNotConnected();

    public FCP_Helper(FCP_Helper.Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);

        this.observer = observer;
        this.characteristic = characteristic;

        // Checked only after super has already received the characteristic; a wrong type makes
        // construction fail with IllegalArgumentException.
        if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
    }

    @Override
    public abstract void processPacket(Packet packet);

    public abstract void cancelFirmwareUpgrade();

    public abstract boolean isFirmwareUpgradeInProgress();

    public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion newFirmwareVersion);

    public abstract int getFirmwareDownloadProgess();

    public abstract int getFirmwareFlashProgess();

    public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();

    /**
     * Tracks download and flash progress and posts changes to the observer's firmware upgrade listeners.
     * Progress is only logged at multiples of 5.
     */
    class FirmwareUpgradeNotifier {

        /**
         * -1 means nothing has been reported yet, so the first real value, including 0, counts as
         * a change. volatile so that getters called from other threads see the latest write.
         */
        private volatile int downloadProgress = -1;

        private volatile int flashProgress = -1;

        public FirmwareUpgradeNotifier() {}

        public int getDownloadProgress() {
            return downloadProgress;
        }

        public int getFlashProgress() {
            return flashProgress;
        }

        void notifyFirmwareDownloadProgressChanged(final int progress, final boolean force) {
            // Repeating the last value is suppressed unless force is set. For example, 40 then 40
            // posts once, while a second 40 with force posts again; 37 is posted but not logged.
            if (downloadProgress != progress || force) {
                if (progress % 5 == 0) {
                    log.d("notifyFirmwareDownloadProgressChanged", progress, force);
                }
                // Recorded before the listener check, so progress is tracked even when no one is
                // listening.
                downloadProgress = progress;
                // Listeners are fetched from the observer on each call, and the returned
                // collection is iterated later inside the Runnable on the handler's thread.
                final Collection<FirmwareUpgrade.Listener> listeners = observer.getFirmwareUpgradeListeners();
                if (listeners.isEmpty()) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (FirmwareUpgrade.Listener listener : listeners) {
                            listener.onFirmwareDownloadProgressChanged(progress, force);
                        }
                    }
                });
            }
        }

        void notifyFirmwareFlashProgressChanged(final int progress, final boolean force) {
            // Follows the same rules as download progress but uses a separate field, so the two
            // counters never suppress each other.
            if (flashProgress != progress || force) {
                if (progress % 5 == 0) {
                    log.d("notifyFirmwareFlashProgressChanged", progress, force);
                }
                flashProgress = progress;
                final Collection<FirmwareUpgrade.Listener> listeners = observer.getFirmwareUpgradeListeners();
                if (listeners.isEmpty()) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (FirmwareUpgrade.Listener listener : listeners) {
                            listener.onFirmwareFlashProgressChanged(progress, force);
                        }
                    }
                });
            }
        }

        /**
         * Failures keep no stored state and are not deduplicated: each call posts once to whatever
         * listeners the observer returns.
         */
        void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult result) {
            log.d("notifyFirmwareUpgradeFailed", result);
            final Collection<FirmwareUpgrade.Listener> listeners = observer.getFirmwareUpgradeListeners();
            if (listeners.isEmpty()) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (FirmwareUpgrade.Listener listener : listeners) {
                        listener.onFirmwareUpgradeFailed(result);
                    }
                }
            });
        }
    }

}
