/*
 * Connects to an ANT+ shifting sensor through ANTCustomPccShifting and turns its shift system
 * status pages into GearSelectionPackets. The constructor builds a per-device logger, a
 * GearSelectionHelper fed by the shared helper observer, and the profile object, which gets the
 * device state receiver and the inner Parent as its callback target. init registers the helper
 * after the base init. requestAccess starts the profile and then posts a SUCCESS result to
 * mThread. Pages come back through Parent.onANTDataPageShifting, which dispatches on page type; a
 * status page yields front and rear gear status, either of which may be null.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShifting;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShifting;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShiftingSystemStatus;

public class ANTDeviceShifting extends ANTDeviceCustom {

    @NonNull
    private final Logger L;

    @NonNull
    private final GearSelectionHelper mGearSelectionHelper;

    @NonNull
    private final ANTCustomPccShifting mANTCustomPccShifting;

    protected ANTDeviceShifting(

            @NonNull Context context,

            @NonNull ANTSensorConnectionParams connectionParams,

            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        // The device number in the tag keeps log lines from several shifting devices apart.
        L = new Logger("ANTDeviceShifting:" + connectionParams.getDeviceNumber());

        mGearSelectionHelper = new GearSelectionHelper(getHelperObserver());

        // The Parent field is built by its initializer, which runs before this constructor body,
        // so the profile receives a non-null callback target here.
        mANTCustomPccShifting = new ANTCustomPccShifting(context, connectionParams, mDeviceStateChangeReceiver,
                mANTCustomPccShiftingParent);
    }

    @Override
    public void init() {
        super.init();
        registerHelper(mGearSelectionHelper);
    }

    @Override
    public String toString() {
        return "ANTDeviceShifting [" + getDeviceNumber() + "]";
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        L.i("requestAccess");

        // The access result is not awaited here; the posted task reports SUCCESS unconditionally,
        // and onRequestAccessResult runs on mThread only after requestAccess has returned.
        mANTCustomPccShifting.requestAccess();

        L.i(">> Thread onRequestAccessResult in requestAccess");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                L.i("<< Thread onRequestAccessResult in requestAccess");
                // The state is read when the task runs, not when it is posted, so it reflects
                // anything the profile changed in between.
                DeviceState initialDeviceState = mANTCustomPccShifting.getCurrentDeviceState();
                onRequestAccessResult(mANTCustomPccShifting, RequestAccessResult.SUCCESS, initialDeviceState);
            }
        });
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Parent
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final ANTCustomPccShifting.Parent mANTCustomPccShiftingParent = new ANTCustomPccShifting.Parent() {

        @NonNull
        @Override
        public Context getContext() {
            return ANTDeviceShifting.this.getContext();
        }

        @NonNull
        @Override
        public Handler getThread() {
            return ANTDeviceShifting.this.getThread();
        }

        // Generic packets from the profile are not acted on; only data pages produce output from
        // this device.
        @Override
        public void onPacket(@NonNull Packet packet) {
        }

        @Override
        public void onANTDataPageShifting(@NonNull ANTDataPageShifting page) {
            ANTDataPageShifting.ANTDataPageShiftingType pageType = page.getPageType();
            // Only system status pages produce data; UNKNOWN is logged as an error, and any other
            // type falls through with no action.
            switch (pageType) {
                case SHIFT_SYSTEM_STATUS:
                    onANTDataPageShiftingSystemStatus((ANTDataPageShiftingSystemStatus) page);
                    break;
                case UNKNOWN:
                    L.e("<< ANTCustomPccShifting onANTDataPageShifting", pageType);
                    break;
            }
        }

        @Nullable
        private GearSelection.GearStatus createGearStatus(
                @NonNull ANTDataPageShiftingSystemStatus page,
                @NonNull GearSelection.GearType gearType
        ) {
            // Returns null when the gear is unknown or no gears are reported; a page with 11 rear
            // gears and current gear 4 yields GearStatus(REAR, 4, 11).
            int numberOfGears = page.getTotalNumberOfGears(gearType);
            int currentGear = page.getCurrentGear(gearType);

            // -1 marks an unknown current gear
            if ((currentGear == -1) || (numberOfGears == 0)) {
                L.i("createGearStatus current gear unknown/error");
                return null;
            } else {
                return new GearSelection.GearStatus(gearType, currentGear, numberOfGears);
            }
        }

        private void onANTDataPageShiftingSystemStatus(@NonNull ANTDataPageShiftingSystemStatus systemStatusPage) {
            GearSelection.GearStatus frontGearStatus = createGearStatus(systemStatusPage, GearSelection.GearType.FRONT);
            GearSelection.GearStatus rearGearStatus = createGearStatus(systemStatusPage, GearSelection.GearType.REAR);

            // A packet goes out if at least one side is known, so a page reporting zero front
            // gears still sends the rear status with a null front.
            if ((frontGearStatus == null) && (rearGearStatus == null)) {
                L.w("<< ANTCustomPccShifting onANTDataPageShiftingSystemStatus no gear status");
                return;
            }

            processPacket(new GearSelectionPacket(frontGearStatus, rearGearStatus));
        }

    };

}
