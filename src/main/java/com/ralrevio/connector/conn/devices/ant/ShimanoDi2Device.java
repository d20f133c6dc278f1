/*
 * Connects a Shimano Di2 system over ANT and turns its data pages into battery, gear selection and
 * button events. Bike status pages store the maximum front and rear speeds in fields that
 * createGearStatus later reads when it handles battery level pages. Because of this, gear statuses
 * report a maximum of -1 until a valid bike status page has arrived. Switch status pages are
 * compared against the last sequence number seen for each switch, so that repeated pages do not
 * produce duplicate button events.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.ButtonInputHelper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.AntCustomProfile;
import com.ralrevio.connector.conn.profiles.ShimanoDi2Profile;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoBatteryLevelAndNumberOfSpeedsPage;
import com.ralrevio.connector.pages.shimano.ShimanoBikeStatusPage;
import com.ralrevio.connector.pages.shimano.ShimanoDataPage;
import com.ralrevio.connector.pages.shimano.ShimanoRemoteSwitch;
import com.ralrevio.connector.pages.shimano.ShimanoSwitchStatusPage;

import java.util.EnumMap;

/**
 * Connects to a Shimano Di2 device over ANT.
 */
public class ShimanoDi2Device extends ANTCustomDevice {

    private final GearSelectionHelper gearSelectionHelper;
    
    private final ButtonInputHelper buttonInputHelper;

    protected ShimanoDi2Device(Context context, ANTSensorConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        
        buttonInputHelper = new ButtonInputHelper(getHelperObserver());
        gearSelectionHelper = new GearSelectionHelper(getHelperObserver());
    }
    
    @Override
    public void init() {
        super.init();

        registerHelper(buttonInputHelper);
        // The button capabilities are registered explicitly right after the helper is registered.
        buttonInputHelper.registerCapabilities();
        registerHelper(gearSelectionHelper);
    }

    // -1 until a bike status page reports a valid value
    private int frontMaxSpeeds = -1;
    private int rearMaxSpeeds = -1;

    private final ShimanoDi2Profile.IShimanoDi2SensorReceiver sensorReceiver = new ShimanoDi2Profile.IShimanoDi2SensorReceiver() {
        
        // Maps each remote switch to the sequence number from the most recent page. A missing
        // entry means the switch has not been seen yet.
        private final EnumMap<ShimanoRemoteSwitch, Integer> lastSequenceNumbers = new EnumMap<ShimanoRemoteSwitch, Integer>(ShimanoRemoteSwitch.class);

        @Override
        public void onNewDataPage(ShimanoDataPage pd) {
            L.i("onNewDataPage", pd);
            
            switch (pd.getPageType()) {
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                handleBatteryLevelPage((ShimanoBatteryLevelAndNumberOfSpeedsPage) pd);
                break;
            case BIKE_STATUS:
                handleBikeStatusPage((ShimanoBikeStatusPage) pd);
                break;
            case SWITCH_STATUS:
                handleSwitchStatusPage((ShimanoSwitchStatusPage) pd);
                break;
                
            case SUSPENSION_STATUS:
            case GEAR_SHIFTING_ADJUSTMENT:
            case UNKNOWN:
            case ANT_SLAVE_STATUS:
                // These page types are logged as errors and otherwise ignored.
                L.e("onNewDataPage unexpected page",pd);
                break;
            }
            
        }

        private void handleBatteryLevelPage(ShimanoBatteryLevelAndNumberOfSpeedsPage batteryLevelPage) {
            L.v("onShimanoBatteryLevelAndNumberOfSpeedsPage", batteryLevelPage);
            
            int batteryLevelPercent = batteryLevelPage.getBatteryLevelPercent();
            // An out-of-range battery value is only logged. The same page is still processed for
            // gear positions below.
            if (batteryLevelPercent >= 0 && batteryLevelPercent <= 100) {
                BatteryPercentPacket batteryPercentPacket = new BatteryPercentPacket(batteryLevelPercent);
                processPacket(batteryPercentPacket);
            } else {
                L.w("onShimanoBatteryLevelAndNumberOfSpeedsPage invalid batteryLevelPercent", batteryLevelPercent);
            }
            
            // Each side is looked up separately, so a packet can carry one null side when only the
            // other has a valid index.
            GearSelection.GearStatus frontStatus = createGearStatus(batteryLevelPage, GearSelection.GearType.FRONT);
            GearSelection.GearStatus rearStatus = createGearStatus(batteryLevelPage, GearSelection.GearType.REAR);
            
            if (frontStatus != null || rearStatus != null) {

                GearSelectionPacket gearChangePacket = new GearSelectionPacket(frontStatus,rearStatus);                

                processPacket(gearChangePacket);

            } else {
                L.w("onShimanoBatteryLevelAndNumberOfSpeedsPage no front nor rear GearStatus");
            }
        }
        
        private void handleBikeStatusPage(ShimanoBikeStatusPage bikeStatusPage) {
            L.v("onShimanoBikeStatusPage", bikeStatusPage);
            
            // Only VALID statuses overwrite the stored maximums, so an invalid page keeps the
            // earlier value, or -1 if none has arrived yet.
            if (bikeStatusPage.getFrontShiftingStatus() == ShiftingFeatureStatus.VALID) {
                frontMaxSpeeds = bikeStatusPage.getMaxFrontSpeeds();
            }
            
            if (bikeStatusPage.getRearShiftingStatus() == ShiftingFeatureStatus.VALID) {
                rearMaxSpeeds = bikeStatusPage.getMaxRearSpeeds();
            }
        }

        private void handleSwitchStatusPage(ShimanoSwitchStatusPage shimanoStatusPage) {
            L.v("onShimanoSwitchStatusPage", shimanoStatusPage);

            for (ShimanoRemoteSwitch shimanoRemoteSwitch : ShimanoRemoteSwitch.VALUES) {
                ShimanoSwitchStatusPage.SwitchStatus switchStatus = shimanoStatusPage.getSwitchStatus(shimanoRemoteSwitch);
                int sequenceNumber = switchStatus.getSequenceNumber();

                // The new number is stored before any check, so it is recorded even when no event
                // is reported.
                Integer lastSequenceNumber = lastSequenceNumbers.put(shimanoRemoteSwitch, sequenceNumber);

                ShimanoSwitchStatusPage.SwitchCommand switchCommand = switchStatus.getCommand();
                // On the first page seen for a switch, a RELEASE command is recorded but not
                // reported. For example, if the first page shows RELEASE with sequence 3, 3 is
                // stored and no event fires. A first-seen press is reported.
                if (lastSequenceNumber != null || switchCommand != ShimanoSwitchStatusPage.SwitchCommand.RELEASE) {
                    ButtonInput.ButtonAction action = switchCommand.asButtonInputAction();
                    // Commands that have no button action are skipped.
                    if (action != null) {
                        // An event is reported on first sight or when the number changes. Last 5,
                        // now 6: reported. Last 6, now 6: a repeated page, not reported. Last 15,
                        // now 0 after wrap-around: reported.
                        if (lastSequenceNumber == null || sequenceNumber != lastSequenceNumber) {
                            ButtonInput.ButtonPosition position = shimanoRemoteSwitch.asButtonInputPosition();

                            buttonInputHelper.processButtonEvent(position, action);
                        }
                    }
                }
            }
        }
    };

    /**
     * @return null if the page has no valid gear index for the gear type
     */
    private GearSelection.GearStatus createGearStatus(ShimanoBatteryLevelAndNumberOfSpeedsPage batteryLevelPage, GearSelection.GearType gearType) {
        int gearIndex = batteryLevelPage.getGearIndex(gearType);
        if (gearIndex >= 0) {
            // The index is paired with the last stored maximum. With a rear index of 3 and
            // rearMaxSpeeds of 11 the result is (3, 11), but before any bike status page it is (3,
            // -1).
            int maxSpeeds = getMaxSpeeds(gearType);
            return new GearSelection.GearStatus(gearIndex, maxSpeeds);
        }

        L.e("createGearStatus invalid current gear");
        return null;
    }

    private int getMaxSpeeds(GearSelection.GearType gearType) {
        switch (gearType) {
        case FRONT:
            return frontMaxSpeeds;
        case REAR:
            return rearMaxSpeeds;
        }
        // Reached only for gear types other than FRONT and REAR, which have no stored maximum.
        throw new AssertionError(gearType.name());
    }

    @Override
    protected void onNewProfile(AntCustomProfile profile) {
        ((ShimanoDi2Profile) profile).setDataPageCallback(sensorReceiver);
    }
}
