/*
 * Converts an ERG/MRC workout file into a plan file, and checks whether a file looks like a valid
 * .erg plan, by passing absolute paths to native functions. The class holds no native object, so
 * its lifecycle hooks do nothing and callers use only the static methods.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;

/**
 * Convert ERG-MRC files to plan files.
 */
public class CruxPlanConverterErgMrc extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxPlanConverterErgMrc");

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
    public static CruxPlanErgMrcConversionResult convertToPlan(@NonNull File srcErMrcFile,
                                                               @NonNull File dstPlanFile) {
        // The native side returns an integer status, and any code with no matching result constant
        // is reported as FILE_ERROR.
        int result = convert_to_plan(srcErMrcFile.getAbsolutePath(), dstPlanFile.getAbsolutePath());
        return CruxPlanErgMrcConversionResult.fromCode(result, CruxPlanErgMrcConversionResult.FILE_ERROR);
    }

    public static boolean isFormat(@NonNull File file) {
        return is_format(file.getAbsolutePath());
    }

    private static native int convert_to_plan(@NonNull String srcPath,
                                              @NonNull String dstPath);

    //  If "path" appears to be a valid .erg planfile
    private static native boolean is_format(@NonNull String path);
}
