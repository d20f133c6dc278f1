/*
 * Declares a stride length capability whose data is read with getRunStrideData or pushed to
 * registered listeners, with no reset operation.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;

public interface RunStride extends Capability {

    public interface Data extends Capability.Data {

        /** @return (speed/step rate) never null */
        @NonNull
        public Distance getStrideLength();
    }

    public interface Listener {

        void onRunStrideData(@NonNull Data data);
    }

    public Data getRunStrideData();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);
}
