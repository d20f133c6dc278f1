/*
 * Reads ANT+ muscle oxygen measurements and publishes them as packets. The constructor builds
 * three helpers that share the device's helper observer, and init registers them after the base
 * setup. When access is granted, onNewProfile stores the profile, attaches the page receiver and
 * gives the profile to the session-control helper as its control interface. Measurement pages then
 * flow through publishMeasurement into processPacket. That method also uses the stored profile to
 * answer the sensor's requests for the time.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;

import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.AntCustomProfile;
import com.ralrevio.connector.conn.profiles.AntPlusMuscleOxygenProfile;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;

/**
 * Connects to an ANT-PLUS muscle oxygen device and turns device messages into packets.
 */
public class ANTPlusMuscleOxygenDevice extends ANTCustomDevice {

    private final SaturatedHemoglobinHelper saturatedHemoglobinHelper;
    
    private final HemoglobinConcentrationHelper hemoglobinConcentrationHelper;
    
    private final ANTPlusMuscleOxygenSessionStateControlHelper sessionStateControlHelper;

    protected ANTPlusMuscleOxygenDevice(Context context, ANTSensorConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        
        // Create the characteristic helpers and set the callback that will notify the listeners
        CharacteristicHelper.Observer helperListener = getHelperObserver();
        
        saturatedHemoglobinHelper = new SaturatedHemoglobinHelper(helperListener);
        hemoglobinConcentrationHelper = new HemoglobinConcentrationHelper(helperListener);
        sessionStateControlHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(helperListener);
    }
    
    @Override
    public void init() {
        super.init();
        // Registration happens in init rather than in the constructor, after super.init() has run.
        registerHelper(saturatedHemoglobinHelper);
        registerHelper(hemoglobinConcentrationHelper);
        registerHelper(sessionStateControlHelper);
    }
    
    private final AntPlusMuscleOxygenProfile.IAntPlusMuscleOxygenSensorReceiver sensorReceiver = new AntPlusMuscleOxygenProfile.IAntPlusMuscleOxygenSensorReceiver() {

        @Override
        public void onNewDataPage(ANTPlusMuscleOxygenDataPage pd) {
            L.i("onNewDataPage", pd);
            
            // Only measurement pages are acted on; every other page type is only logged.
            switch (pd.getPageType()) {
            case MUSCLE_OXYGEN_DATA:
                publishMeasurement((ANTPlusMuscleOxygenMeasurementDataPage) pd);
                break;
            }
        }
        
        /**
         *  Sends the time when the sensor asks for it, and publishes the measurement when both readings are valid.
         */
        private void publishMeasurement(ANTPlusMuscleOxygenMeasurementDataPage measurement) {
            Double hemoglobinConcentration = null;
            // When the sensor flags that it needs UTC time, a SET_TIME command is sent. This
            // happens under the lock so it cannot race with onNewProfile replacing the profile,
            // and it is skipped while no profile has been stored yet.
            if (measurement.getNotifications().contains(ANTPlusMuscleOxygenMeasurementDataPage.Notification.UTC_TIME_REQUIRED)) {
                synchronized (profileHolder) {
                    if (profileHolder.profile != null) {
                        profileHolder.profile.sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.SET_TIME);
                    }
                }
            }
            
            if (measurement.getTotalHemoglobinConcentrationReadingState() == ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.VALID) {
                hemoglobinConcentration = measurement.getTotalHemoglobinConcentration();
            }
            
            Double saturatedHemoglobin = null;
            if (measurement.getCurrentSaturatedHemoglobinPercentReadingState() == ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.VALID) {
                saturatedHemoglobin = measurement.getCurrentSaturatedHemoglobinPercent();
            }
            
            // A packet is published only when both readings are VALID. For example, a valid
            // concentration with an invalid saturation percent produces no packet at all, and no
            // partial packet is sent.
            if (hemoglobinConcentration != null && saturatedHemoglobin != null) {
                processPacket(new MuscleOxygenPacket(hemoglobinConcentration, saturatedHemoglobin));
            }
        }
    };
    
    /**
     * A separate holder from the one in ANTCustomDevice. It keeps the typed profile, and its lock
     * is used by both onNewProfile and the page receiver.
     */
    private class ProfileHolder {
        AntPlusMuscleOxygenProfile profile;
    }
    
    private final ProfileHolder profileHolder = new ProfileHolder();
    
    @Override
    protected void onNewProfile(AntCustomProfile profile) {
        synchronized (profileHolder) {
            profileHolder.profile = (AntPlusMuscleOxygenProfile) profile;
            // The receiver and the control interface are set while the lock is held, so a
            // concurrent time request sees either no profile or a fully set-up one.
            profileHolder.profile.setDataPageCallback(sensorReceiver);
            sessionStateControlHelper.setControlInterface(profileHolder.profile);
        }
    }

}
