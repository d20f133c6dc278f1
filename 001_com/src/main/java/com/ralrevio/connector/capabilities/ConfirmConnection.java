package com.ralrevio.connector.capabilities;

import java.util.UUID;

public interface ConfirmConnection extends Capability {
	
	public interface Listener {
		
		void onUserAccept();
		
		void onConfirmationProcedureStateChange(State state, Error error);
	}
	
	/**
	 * Role passed to requestConfirmation, with a one-byte code. There is no lookup from a code
	 * back to a Role.
	 */
	public enum Role {

		/// Admin role (e.g., Setup).
		ADMIN(1),
		
		/// Not assigned before completing Confirm Connection activity.
		MASTER(0)
		;

		private final byte code;
		
		private Role(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}
	}
	
	public enum State {

		/// // The user confirmed the role set for Master. Must request Setup (clear and set) role.
		ACCEPTED,
		
		/// Role setup failed (due to error). Will return to READY state.
		FAILED,

		/// Ready for polling Role via requestConfirmation().
		READY,

		/// // The user rejected the assigned role.
		REJECTED,

		/// // The role assigned by the user is being set up into the hardware.
		WAITING_SETUP,

		/// The Role is set and is waiting for user confirmation via user device.
		WAITING_USER_CONFIRMATION,
		;

		/**
		 * Busy only while waiting for setup or for the user. READY, ACCEPTED, REJECTED and FAILED
		 * all count as idle.
		 */
		public boolean isBusy() {
			return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
		}
		
	}
	
	/**
	 * Error values reported with state changes and by getLastError.
	 */
	public enum Error {
		
		/// Device confirmed a connection that is was not rquested.
		CONNECTION_ID_MISMATCH,

		/// Device returned an error.
		DEVICE_ERROR,

		/// Device timed out.
		TIMEOUT,
	}
	
	void addListener(Listener listener);
	
	void removeListener(Listener listener);
	
	/**
	 * Sets the application role and provides information about the requesting application.
	 * @param aRole
	 * @param appName
	 * @param appUuid
	 * @param password 
	 * @return true if operation started.
	 * <br>Result via {@link Listener#onConfirmationProcedureStateChange(State, Error)}
	 */
	boolean requestConfirmation(Role aRole, String appName, UUID appUuid, String password);

	/**
	 * Requests the confirmation procedure again.
	 * @return true if operation started.
	 * <br>Result via {@link Listener#onConfirmationProcedureStateChange(State, Error)}
	 */
	boolean requestReconfirmation() ;
	
	public State getState();
	
	public Role getRole();
	
	public Error getLastError();
	
	public String getAppName();
	
	public UUID getAppUuid();
	
	public String getDeviceName();


}
