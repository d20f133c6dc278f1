/*
 * Converts a FIT file into a plan file by passing both absolute paths to a native function and
 * mapping the integer status it returns onto CruxPlanFitConversionResult. No native object is
 * held, so onDestroyCppObj has nothing to release.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Convert fit files to plan files.
 */
public class CruxPlanConverterFit extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxPlanConverterFit");

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // no C++ object
    }

    @NonNull
    public static CruxPlanFitConversionResult convertToPlan(@NonNull File srcFitFile,
                                                            @NonNull File dstPlanFile) {
        // An unknown status code falls back to FILE_ERROR, so callers always get a non-null
        // result.
        int result = convert_to_plan(srcFitFile.getAbsolutePath(), dstPlanFile.getAbsolutePath());
        return CruxPlanFitConversionResult.fromCode(result, CruxPlanFitConversionResult.FILE_ERROR);
    }

    private static native int convert_to_plan(@NonNull String srcPath,
                                              @NonNull String dstPath);
}
