package com.ralrevio.connector.capabilities.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The FEProgramName capability.
 */
public interface FEProgramName extends Capability {

    /**
     * The program name is never null.
     */
    public interface Data extends Capability.Data {
        @NonNull
        public String getFEProgramName();
    }

    /**
     * When sendReadFEProgramName returns true, a Data will arrive here.
     */
    public interface Listener {
        public void onFEProgramNameData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener sensorListener);

    public void removeListener(@NonNull Listener sensorListener);

    /**
     * @return whether an {@link Data} will be supplied in response
     */
    public boolean sendReadFEProgramName();

    /**
     * Returns the most recent {@link Data}.
     */
    @Nullable
    public Data getFEProgramNameData();
}
