// Stand-in for the ANT+ plugin library class of the same name: what ANT-FS plugins share.
package com.dsi.ant.plugins.antplus.common;

import com.dsi.ant.plugins.antplus.pcc.defines.AntFsState;

public final class AntFsCommon {

    private AntFsCommon() {}

    /** Receives the progress of an ANT-FS transfer. */
    public interface IAntFsProgressUpdateReceiver {
        void onNewAntFsProgressUpdate(AntFsState stateCode, long transferredBytes, long totalBytes);
    }
}
