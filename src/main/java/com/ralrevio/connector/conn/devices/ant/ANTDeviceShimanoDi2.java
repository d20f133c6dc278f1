/*
 * Connects to a Shimano Di2 system through ANTCustomPccShim and turns its pages into battery
 * percent, gear selection and button events. requestAccess starts the profile and posts a SUCCESS
 * result to mThread, carrying the profile's current device state. The inner Parent dispatches
 * three page types, and they depend on each other through shared fields. Bike status pages store
 * the front and rear gear counts. Battery and speeds pages send the battery level and build gear
 * statuses from their gear index plus those stored counts. Switch status pages compare each
 * switch's sequence number with the one last seen, kept in an EnumMap owned by Parent, to decide
 * when a button event fires.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.ButtonInputHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShim;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBattSpeeds;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBikeStatus;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimSwitchStatus;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoRemoteSwitch;

import java.util.EnumMap;
import java.util.Map;

/**
 * ANT+ Shimano Bike.
 */
public class ANTDeviceShimanoDi2 extends ANTDeviceCustom {

    @NonNull
    private final Logger L;

    @NonNull
    private final GearSelectionHelper mGearSelectionHelper;

    @NonNull
    private final ButtonInputHelper mButtonInputHelper;

    @NonNull
    private final ANTCustomPccShim mANTCustomPccShim;

    /**
     * Stays -1 until a bike status page reports VALID for that side, so gear statuses built
     * earlier carry -1 as the total number of gears.
     */
    private int numberOfGearsFront = -1;
    private int numberOfGearsRear = -1;

    protected ANTDeviceShimanoDi2(

            @NonNull Context context,

            @NonNull ANTSensorConnectionParams connectionParams,

            @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        L = new Logger("ANTDeviceShimanoDi2:" + connectionParams.getDeviceNumber());

        final CharacteristicHelper.Observer helperObserver = getHelperObserver();
        // Both helpers report through the same observer instance.
        mButtonInputHelper = new ButtonInputHelper(helperObserver);
        mGearSelectionHelper = new GearSelectionHelper(helperObserver);

        // The Parent field's initializer has already run before this body, so a non-null callback
        // target is passed.
        mANTCustomPccShim = new ANTCustomPccShim(context, connectionParams, mDeviceStateChangeReceiver,
                mANTCustomPccShimanoDi2Parent);
    }

    @Override
    public void init() {
        super.init();
        {
            registerHelper(mButtonInputHelper);
            // Only the button helper has its capabilities registered explicitly here; the gear
            // helper is just registered.
            mButtonInputHelper.registerCapabilities();
        }
        {
            registerHelper(mGearSelectionHelper);
        }
    }

    @Override
    public String toString() {
        return "ANTDeviceShimanoDi2 [" + getDeviceNumber() + "]";
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        L.i("requestAccess");

        mANTCustomPccShim.requestAccess();

        L.i(">> Thread onRequestAccessResult in requestAccess");
        // SUCCESS is reported unconditionally from the posted task, after requestAccess has
        // returned, with the device state read when the task runs.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                L.i("<< Thread onRequestAccessResult in requestAccess");
                DeviceState initialDeviceState = mANTCustomPccShim.getCurrentDeviceState();
                onRequestAccessResult(mANTCustomPccShim, RequestAccessResult.SUCCESS, initialDeviceState);
            }
        });
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    private final ANTCustomPccShim.Parent mANTCustomPccShimanoDi2Parent = new ANTCustomPccShim.Parent() {

        // Last sequence number seen per remote switch; a missing key means no switch status page
        // has yet covered that switch.
        @NonNull
        private final Map<ShimanoRemoteSwitch, Integer> sequences = new EnumMap<>(ShimanoRemoteSwitch.class);

        @NonNull
        @Override
        public Context getContext() {
            return ANTDeviceShimanoDi2.this.getContext();
        }

        @NonNull
        @Override
        public Handler getThread() {
            return ANTDeviceShimanoDi2.this.getThread();
        }

        @Override
        public void onPacket(@NonNull Packet packet) {
        }

        @Override
        public void onANTDataPageShim(@NonNull ANTDataPageShim page) {
            // There is no default branch, so any other page type is ignored without logging.
            switch (page.getANTDataPageShimType()) {
                case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                    onANTDataPageShimBattSpeeds((ANTDataPageShimBattSpeeds) page);
                    break;
                case BIKE_STATUS:
                    onANTDataPageShimBikeStatus((ANTDataPageShimBikeStatus) page);
                    break;
                case SWITCH_STATUS:
                    onANTDataPageShimSwitchStatus((ANTDataPageShimSwitchStatus) page);
                    break;
            }
        }

        private void onANTDataPageShimBattSpeeds(@NonNull ANTDataPageShimBattSpeeds page) {
            L.v("onANTDataPageShimBattSpeeds", page);
            {
                int batteryLevelPercent = page.getBatteryLevelPercent();
                // Accepts 0 to 100 inclusive; a reading of 101 or a negative value is logged and
                // no battery packet is sent.
                if ((batteryLevelPercent >= 0) && (batteryLevelPercent <= 100)) {
                    processPacket(new BatteryPercentPacket(batteryLevelPercent));
                } else {
                    L.w("onANTDataPageShimBattSpeeds invalid batteryLevelPercent", batteryLevelPercent);
                }
            }
            {
                // Gear handling is independent of the battery check, so an out-of-range battery
                // level does not stop a gear packet.
                final GearSelection.GearStatus frontGearStatus = createGearStatus(page, GearSelection.GearType.FRONT);
                final GearSelection.GearStatus rearGearStatus = createGearStatus(page, GearSelection.GearType.REAR);
                if ((frontGearStatus != null) || (rearGearStatus != null)) {
                    processPacket(new GearSelectionPacket(frontGearStatus, rearGearStatus));
                } else {
                    L.w("onANTDataPageShimBattSpeeds no front nor rear GearStatus");
                }
            }
        }

        private void onANTDataPageShimBikeStatus(@NonNull ANTDataPageShimBikeStatus page) {
            L.v("onANTDataPageShimBikeStatus", page);

            // A non-VALID status leaves the stored count unchanged, so a count learned earlier
            // survives later pages that do not confirm it.
            if (page.getFrontShiftingStatus() == ShiftingFeatureStatus.VALID) {
                numberOfGearsFront = page.getMaxFrontSpeeds();
            }
            if (page.getRearShiftingStatus() == ShiftingFeatureStatus.VALID) {
                numberOfGearsRear = page.getMaxRearSpeeds();
            }
        }

        private void onANTDataPageShimSwitchStatus(@NonNull ANTDataPageShimSwitchStatus page) {
            L.v("onANTDataPageShimSwitchStatus", page);

            // Every switch is checked on every page, and each one updates its own entry in
            // sequences.
            for (ShimanoRemoteSwitch remoteSwitch : ShimanoRemoteSwitch.VALUES) {
                final ANTDataPageShimSwitchStatus.SwitchStatus status = page.getSwitchStatus(remoteSwitch);
                final int seq = status.getSequenceNumber();
                // put stores the new number and returns the old one in one step, so the map always
                // holds the latest number even when no event fires.
                final Integer prevSeq = sequences.put(remoteSwitch, seq);
                final ANTDataPageShimSwitchStatus.SwitchCommand switchCmd = status.getCommand();

                // A first sighting that is a release is skipped, but its number is already stored;
                // a later page fires only if its number differs from that one.
                if ((prevSeq == null) && (switchCmd == ANTDataPageShimSwitchStatus.SwitchCommand.RELEASE)) {
                    continue;
                }

                // A command with no matching action maps to null and produces no event, though its
                // sequence number is still recorded.
                final ButtonInput.ButtonAction action = switchCmd.asButtonInputAction();
                // An event fires only when the command maps to an action and the sequence number
                // changed, or when the switch is new. A repeated page keeps the same number and fires
                // nothing: stored 7 and seq 7 gives no event, seq 8 gives one. A lower number, as
                // when the counter wraps back to zero, also fires and replaces the stored value.
                if ((action != null) && ((prevSeq == null) || (seq != prevSeq))) {
                    final ButtonInput.ButtonPosition pos = remoteSwitch.asButtonInputPosition();
                    mButtonInputHelper.processButtonEvent(pos, action);
                }
            }
        }

    };

    // /////////////////////////////////////////////////////////////////////////////////////////////////////
    // GearSelection
    // /////////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private GearSelection.GearStatus createGearStatus(
            @NonNull ANTDataPageShimBattSpeeds batteryAndSpeedsPage,
            @NonNull GearSelection.GearType gearType
    ) {
        // The current gear comes from this page but the total comes from the stored bike status
        // counts; rear index 3 before any bike status page gives GearStatus(REAR, 3, -1).
        final int gearIndex = batteryAndSpeedsPage.getGearIndex(gearType);
        if (gearIndex >= 0) {
            final int numberOfGears = getNumberOfGears(gearType);
            return new GearSelection.GearStatus(gearType, gearIndex, numberOfGears);
        } else {
            L.w("createGearStatus invalid current gear");
            return null;
        }
    }

    /**
     * Maps the gear type to its stored count; the default branch asserts with the type's name and
     * returns -1.
     */
    private int getNumberOfGears(@NonNull GearSelection.GearType gearType) {
        switch (gearType) {
        case FRONT:
            return numberOfGearsFront;
        case REAR:
            return numberOfGearsRear;
        default:
            Logger.assert_(gearType.name());
            return -1;
        }
    }

}
