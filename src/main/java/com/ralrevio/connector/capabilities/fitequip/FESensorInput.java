/*
 * Declares a capability for sending heart-rate and cadence readings, separately or together, each
 * call returning a boolean.
 */
package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

public interface FESensorInput extends Capability {

    boolean sendHeartrate(int hrBpm);

    boolean sendHeartrateCadence(int hrBpm, int cadenceRpm);

    boolean sendCadence(int value);

}
