package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

/**
 * Crank and wheel revolutions helper which ignores auto zero detection.
 */
public class CSCM_Helper extends CrankWheelRevsHelper {

    /**
     * Creates a new helper.
     *
     * @param observer   required for callbacks on incoming packets
     */
    public CSCM_Helper(@NonNull Observer observer) {
        super(observer);
    }

    /**
     * Left empty so that auto zero detections from the base class cause no action here.
     */
    @Override
    protected void onAutoZeroDetected() {
    }

}
