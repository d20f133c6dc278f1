package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;

/**
 * Reads and writes the crank length on the connected sensor. The send methods return true when a
 * request is queued, so real success is known only from the Listener responses.
 */
public interface CrankLength extends Capability {

    /**
     * A response with success false carries a null crankLength, so check success before using the
     * length. Support is reported separately through onSetCrankLengthSupported.
     */
    public interface Listener {

        /**
         * The connected sensor has confirmed returning the Crank length.
         *
         * @param success {@code true} if the Crank length was retrieved successfully, else {@code
         *                false}.
         * @param crankLength - The Crank length if the request was successful, else {@code null}.
         */
        void onGetCrankLengthResponse(boolean success, @Nullable Distance crankLength);

        /**
         * The connected sensor has confirmed setting the Crank length.
         *
         * @param success {@code true} if the Crank length was set successfully, else {@code false}.
         * @param crankLength - The Crank length if the request was successful, else {@code
         *                null}.
         */
        void onSetCrankLengthResponse(boolean success, @Nullable Distance crankLength);

        /**
         * Crank Length capability is supported by the connected sensor.
         *
         * @param supported {@code true} if the connected sensor supports the Crank Length
         *                  capability.
         */
        void onSetCrankLengthSupported(boolean supported);
    }

    /**
     * Send request to get the crank length.
     *
     * @return If request was sent successfully. If queued for later returns {@code true}.
     * @see #addListener(Listener) #addListener(Listener) for information on the response.
     */
    boolean sendGetCrankLength();

    /**
     * Send request to set the crank length if the connected sensor supports it.
     *
     * @return If request was sent successfully or queued to go out later.
     */
    boolean sendSetCrankLength(@NonNull Distance crankLength);

    /**
     * @return If the Crank Length characteristic has been read, check if it is supported.
     */
    @Nullable
    Boolean isSetCrankLengthSupported();

    /**
     * Attach Listener to receive notification when the crank length has been set.
     */
    void addListener(@NonNull Listener listener);

    /**
     * Stop listening for the crank length response.
     */
    void removeListener(@NonNull Listener listener);

    /**
     * @return Last Crank Length setting sent from the connected sensor or
     * {@code null} if the Crank Length characteristic has not been read.
     */
    @Nullable
    Distance getCrankLength();
}
