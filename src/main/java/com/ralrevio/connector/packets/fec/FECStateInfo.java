/*
 * Decodes one packed state field: the low three bits select an FECState, and Decode.flagSet with 8
 * gives the lap toggle.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;

public class FECStateInfo {

    @NonNull
    private final FECState mFECState;

    private final boolean mLapToggle;

    public FECStateInfo(int data) {
        // Masking with 0b111 leaves 0 to 7, so codes 0 and 5 to 7 become READY; for example 0x0B
        // masks to 3, which is IN_USE.
        mFECState = FECState.fromCode(data & 0b111, FECState.READY);
        mLapToggle = Decode.flagSet(data, 8);
    }

    @NonNull
    public FECState getFECState() {
        return mFECState;
    }

    public boolean isLapToggle() {
        return mLapToggle;
    }

    @Override
    public String toString() {
        return "FECStateInfo [" + mFECState + " lapToggle=" + mLapToggle + ']';
    }
}
