/*
 * Converts ANT+ shifting pages into gear-selection packets. The constructor creates a gear
 * selection helper, init registers it, and onNewProfile attaches the page receiver to the granted
 * profile. Each shift system status page is read separately for the front and rear gears, and a
 * packet is published when at least one of them has a known current gear.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.AntCustomProfile;
import com.ralrevio.connector.conn.profiles.AntPlusShiftingProfile;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPage;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingShiftSystemStatusDataPage;

public class ANTPlusShiftingDevice extends ANTCustomDevice {

    private final GearSelectionHelper gearSelectionHelper;

    protected ANTPlusShiftingDevice(Context context,
            ANTSensorConnectionParams connectionParams,
            BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        
        gearSelectionHelper = new GearSelectionHelper(getHelperObserver());
    }
    
    @Override
    public void init() {
        super.init();
        registerHelper(gearSelectionHelper);
    }
    
    private final AntPlusShiftingProfile.IAntPlusShiftingSensorReceiver sensorReceiver = new AntPlusShiftingProfile.IAntPlusShiftingSensorReceiver() {

        @Override
        public void onNewDataPage(ANTPlusShiftingDataPage pd) {
            L.i("onNewDataPage", pd);
            
            // Page types other than SHIFT_SYSTEM_STATUS and UNKNOWN fall through the switch with
            // no action.
            switch (pd.getPageType()) {
            case SHIFT_SYSTEM_STATUS:
                handleShiftSystemStatusPage((ANTPlusShiftingShiftSystemStatusDataPage) pd);
                break;
                
            case UNKNOWN:
                L.e("onNewDataPage unexpected page",pd);
                break;
            }
        }
        
        private void handleShiftSystemStatusPage(ANTPlusShiftingShiftSystemStatusDataPage shiftSystemStatusPage) {
            L.v("onShiftSystemStatusPage", shiftSystemStatusPage);
            
            GearSelection.GearStatus frontStatus = createGearStatus(shiftSystemStatusPage, GearSelection.GearType.FRONT);
            GearSelection.GearStatus rearStatus = createGearStatus(shiftSystemStatusPage, GearSelection.GearType.REAR);
            
            // A side with an unknown gear is passed on as null. For example, a front gear of -1
            // with a rear gear of 5 out of 11 produces a packet with a null front status and a
            // rear status of (5, 11).
            if (frontStatus != null || rearStatus != null) {

                GearSelectionPacket gearChangePacket = new GearSelectionPacket(frontStatus,rearStatus);                

                processPacket(gearChangePacket);

            } else {
                L.w("onShiftSystemStatusPage no front nor rear GearStatus");
            }
        }
        
        // A current gear of -1 marks an unknown value and gives null. The total number of gears is
        // passed through without any check.
        private GearSelection.GearStatus createGearStatus(ANTPlusShiftingShiftSystemStatusDataPage shiftSystemStatusPage, GearSelection.GearType gearType) {
            int totalNumberOfGears = shiftSystemStatusPage.getTotalNumberOfGears(gearType);
            int currentGear = shiftSystemStatusPage.getCurrentGear(gearType);
            if (currentGear != -1) {
                return new GearSelection.GearStatus(currentGear, totalNumberOfGears);
            }
            
            L.i("createGearStatus current gear unknown/error");
            return null;
        }
    };
    
    @Override
    protected void onNewProfile(AntCustomProfile profile) {
        ((AntPlusShiftingProfile) profile).setDataPageCallback(sensorReceiver);
    }

}
