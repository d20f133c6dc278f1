/*
 * Declares a capability that exposes the equipment's state as a name string, delivered to
 * listeners and readable through getFEStateNameData after sendReadFEStateName.
 */
package com.ralrevio.connector.capabilities.fitequip;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The FEStateName capability.
 */
public interface FEStateName extends Capability {

    public interface Data extends Capability.Data {

        @NonNull
        public String getFEStateName();
    }

    public interface Listener {

        public void onFEStateNameData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener sensorListener);

    public void removeListener(@NonNull Listener sensorListener);

    public boolean sendReadFEStateName();

    public Data getFEStateNameData();
}
