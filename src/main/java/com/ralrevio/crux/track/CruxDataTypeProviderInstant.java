package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Instant values of CruxDataType fields.
 */
public interface CruxDataTypeProviderInstant {

    /**
     * @param cruxDataType the data type to get the current value of
     * @return the current value or null if no value has been set
     */
    @Nullable Double getValue(@NonNull CruxDataType cruxDataType);

    /**
     * @param cruxDataType the data type to get the current value of
     * @param defaultValue the value to return if no value has been set
     * @return the current value or defaultValue if no value has been set
     */
    double getValue(@NonNull CruxDataType cruxDataType, double defaultValue);

}
