/*
 * Declares a capability reporting instantaneous power plus accumulated torque and power totals.
 */
package com.ralrevio.connector.capabilities.deprecated;

import com.ralrevio.connector.capabilities.Capability;

public interface PowerOld extends Capability {
	
	public int getInstantPower();
	
	public long getAccumTorque();

	public long getAccumPower();

	
}
