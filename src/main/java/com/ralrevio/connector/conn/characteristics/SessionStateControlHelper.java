/*
 * Abstract base for session state control helpers. It ignores every incoming packet and has no
 * listeners to clear, leaving SessionStateControl behaviour to concrete subclasses.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.packets.Packet;

public abstract class SessionStateControlHelper extends CharacteristicHelper implements SessionStateControl {

	private static final Logger L = new Logger("SessionStateControlHelper");

	/**
	 * Only hands the observer to CharacteristicHelper; no state of its own is set up.
	 */
	public SessionStateControlHelper(Observer observer) {
		super(observer);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// CharacteristicHelper impl
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void processPacket(@SuppressWarnings("unused") @NonNull Packet packet) {
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Helper impl
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	protected void clearListeners() {
	}

}
