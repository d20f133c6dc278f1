/*
 * Sends session-state commands to an ANT muscle-oxygen device. setControlInterface stores the
 * device under the ML lock and registers the SessionStateControlPoint capability.
 * sendSessionStateCommand converts the command type to a CommandId and sends it with the current
 * time, returning false while no device is set. It handles no incoming packets and keeps no
 * listeners.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.SessionStateControlHelper;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceMuscleOxygen;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;

public class ANTPlusMuscleOxygenSessionStateControlHelper extends SessionStateControlHelper {

    // ANT INTERFACE //////////////////////////////////////////////////////////////////////////////

    public void setControlInterface(ANTDeviceMuscleOxygen antPlusMuscleOxygenDevice) {
        synchronized (ML) {
            ML.antPlusMuscleOxygenDevice = antPlusMuscleOxygenDevice;
        }

        registerCapability(Capability.CapabilityType.SessionStateControlPoint);
    }

    // SessionStateControl INTERFACE //////////////////////////////////////////////////////////////

    @Override
    public boolean sendSessionStateCommand(@NonNull SessionStateControl.SessionStateCommandType sessionStateCommandType) {
        L.i("sendSessionStateCommand", sessionStateCommandType);

        synchronized (ML) {
            if (null == ML.antPlusMuscleOxygenDevice) {
                return false;
            }

            ANTPlusMuscleOxygenCommandsPage.CommandId cmdId = ANTPlusMuscleOxygenCommandsPage.CommandId.fromSessionStateCommandType(sessionStateCommandType);
            ML.antPlusMuscleOxygenDevice.sendCommand(cmdId, TimeInstant.now());
        }

        return true;
    }

    @Override
    protected void clearListeners() {
        // Nothing here
    }

    // CHARACTERISTIC INTERNAL ////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Nothing here
    }

    @NonNull
    private static final Logger L = new Logger("ANTPlusMuscleOxygenSessionStateControlHelper");

    /**
     * The device reference is null until setControlInterface is called.
     */
    private static class MustLock {
        ANTDeviceMuscleOxygen antPlusMuscleOxygenDevice = null;
    }

    @NonNull
    private final ANTPlusMuscleOxygenSessionStateControlHelper.MustLock ML = new ANTPlusMuscleOxygenSessionStateControlHelper.MustLock();

    public ANTPlusMuscleOxygenSessionStateControlHelper(@NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }
}
