package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Values of CruxDataType fields over defined periods.
 */
public interface CruxDataTypeProviderPeriod {

    /**
     * @param cruxDataType the data type to get the current value of
     * @param cruxAvgType  the Averager of the value
     * @return the value or null if no value has been set
     */
    @Nullable Double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType);

    /**
     * @param cruxDataType the data type to get the value of
     * @param cruxAvgType  the Averager of the value
     * @param defaultValue the value to return if no value has been set
     * @return the value or defaultValue if no value has been set
     */
    double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType,
            double defaultValue);

}
