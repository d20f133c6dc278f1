// Stand-in for the ANT+ plugin library class of the same name: FIT files that plugins download.
package com.dsi.ant.plugins.antplus.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class FitFileCommon {

    private FitFileCommon() {}

    /** A downloaded FIT file, as its raw bytes. */
    public static class FitFile {
        private final byte[] rawBytes;

        public FitFile(byte[] rawBytes) {
            this.rawBytes = rawBytes;
        }

        public byte[] getRawBytes() {
            return rawBytes;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(rawBytes);
        }
    }

    public interface IFitFileDownloadedReceiver {
        void onNewFitFileDownloaded(FitFile downloadedFitFile);
    }
}
