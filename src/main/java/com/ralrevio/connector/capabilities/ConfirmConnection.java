package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Capability that runs the connection confirmation procedure on the connected device. Request
 * calls return at once, and their outcome arrives later through Listener.
 */
public interface ConfirmConnection extends Capability {

    /**
     * Each role carries a one-byte code: ADMIN is 1 and MASTER is 0.
     */
    public enum Role {
        ADMIN((byte) 1),
        MASTER((byte) 0);

        private final byte code;

        /**
         * Takes an int but keeps only its low 8 bits after the cast. The current codes 0 and 1 fit
         * unchanged.
         */
        Role(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    public enum State {

        /**
         * The connection confirmation request was confirmed and this connection will remain active.
         */
        ACCEPTED,

        /**
         * The connection confirmation process failed (an error occurred) and this connection will be
         * disconnected shortly.
         */
        FAILED,

        /**
         * Ready to process a connection confirmation request.
         */
        READY,

        /**
         * The connection confirmation request was rejected and this connection will be disconnected
         * shortly.
         */
        REJECTED,

        /**
         * The confirmation procedure is waiting for:
         * <ol type="number">
         *     <li>Current connections to be closed.</li>
         *     <li>Sensor Setup on the device.</li>
         * </ol>
         */
        WAITING_SETUP, 

        /**
         * The confirmation procedure is waiting for the {@link ConfirmConnection.Listener#onUserAccept()}
         * callback to be generated or {@link ConfirmConnection#requestReconfirmation()} on the connected
         * {@link ConfirmConnection} instance with the Master role.
         */
        WAITING_USER_CONFIRMATION;

        /**
         * Only the two WAITING states count as busy. The switch has no default, so a constant
         * added later reads as not busy unless it is listed here.
         */
        public boolean isBusy() {
            switch (this) {
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    return true;
            }

            return false;
        }
    }

    /**
     * Passed with State FAILED in onConfirmationProcedureStateChange and kept by getLastError.
     * Every other state is reported with a null error.
     */
    public enum Error {
        /**
         * Same device connected via different connections, where the Connection ID does not match.
         */
        CONNECTION_ID_MISMATCH,

        /**
         * A Device error occurred during the confirmation procedure.
         */
        DEVICE_ERROR,

        /**
         * The confirmation procedure timeout timer expired.
         */
        TIMEOUT
    }

    /**
     * Receives state changes for the procedure and the user's acceptance of a request from the
     * Master role.
     */
    public interface Listener {
        /**
         * The confirmation procedure changed state.
         *
         * @param state The new procedure state.
         * @param error The error causing a {@link State#FAILED}, else {@code null}
         */
        void onConfirmationProcedureStateChange(@NonNull State state, @Nullable Error error);

        /**
         * The user accepted the current confirmation request from the connected
         * {@link ConfirmConnection} instance with the Master role.
         */
        void onUserAccept();
    }
    
    /**
     * Request that this device be set into a mode where any connections may be confirmed.
     *
     * @param role The role with which to confirm future connections, see {@link Role} for details.
     *
     * @param confirmAppName The name of the App instructing this change.
     *
     * @param confirmAppUuid The UUID of the App instructing this change.
     *
     * @param deviceName The User familiar name of the target device (displayed in the 
     * confirmation prompt).
     *
     * @return {@code true} if successful, {@code false} if an error occurred (e.g. 
     * not connected). This call is asynchronous, the sensor setup status
     * will be determined via {@link Listener#onConfirmationProcedureStateChange(
     * com.ralrevio.connector.capabilities.ConfirmConnection.State, 
     * com.ralrevio.connector.capabilities.ConfirmConnection.Error)}.
     */
    public boolean requestConfirmation(@NonNull Role role, 
                                       @NonNull String confirmAppName,
                                       @NonNull UUID confirmAppUuid,
                                       @NonNull String deviceName);
    
    /**
     * Request that the current connecting {@link ConfirmConnection} reconfirm the current
     * connection. 
     * 
     * @return {@code false} if this is not a device implementing the Master role presenting the 
     * confirmation UI, or if {@link #requestConfirmation} was not called.
     */
    public boolean requestReconfirmation();

    /**
     * @return The role used in the last confirmation request (via {@link #requestConfirmation}),
     * else {@code null}.
     */
    public @Nullable Role getRole();

    /**
     * @return The state of the confirmation procedure on the connected device.
     */
    public @NonNull State getState();

    /**
     * @return The last error caused {@link State#FAILED},
     * else {@code null}.
     */
    public @Nullable Error getLastError();

    /**
     * @return The name of the App instructing this change, as specified in
     * {@link #requestConfirmation}.
     */
    public @Nullable String getAppName();

    /**
     * @return The UUID of the App instructing this change, as specified in
     * {@link #requestConfirmation}.
     */
    public @Nullable UUID getAppUuid();

    /**
     * @return The User familiar name of the target device (as used in the local
     * confirmation prompt).
     */
    public @Nullable String getDeviceName();

    /**
     * Listeners are notified of state changes that follow requestConfirmation, which reports its
     * outcome only through this callback.
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Stops delivery of the callbacks registered through addListener.
     */
    public void removeListener(@NonNull Listener listener);
}
