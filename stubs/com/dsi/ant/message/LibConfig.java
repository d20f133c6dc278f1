// Stand-in for the ANT client library class of the same name: the adapter-wide library
// configuration, i.e. which extended data (channel ID, RSSI, RX timestamp) received data messages
// carry.
package com.dsi.ant.message;

public final class LibConfig {

    private boolean enableChannelIdOutput;
    private boolean enableRssiOutput;
    private boolean enableRxTimestampOutput;

    public LibConfig() {
        this(false, false, false);
    }

    public LibConfig(boolean enableChannelIdOutput, boolean enableRssiOutput, boolean enableRxTimestampOutput) {
        this.enableChannelIdOutput = enableChannelIdOutput;
        this.enableRssiOutput = enableRssiOutput;
        this.enableRxTimestampOutput = enableRxTimestampOutput;
    }

    public boolean getEnableChannelIdOutput() {
        return enableChannelIdOutput;
    }

    public void setEnableChannelIdOutput(boolean enable) {
        enableChannelIdOutput = enable;
    }

    public boolean getEnableRssiOutput() {
        return enableRssiOutput;
    }

    public void setEnableRssiOutput(boolean enable) {
        enableRssiOutput = enable;
    }

    public boolean getEnableRxTimestampOutput() {
        return enableRxTimestampOutput;
    }

    public void setEnableRxTimestampOutput(boolean enable) {
        enableRxTimestampOutput = enable;
    }

    @Override
    public String toString() {
        return "Lib Config: Channel ID output=" + enableChannelIdOutput + ", RSSI output=" + enableRssiOutput
                + ", RX timestamp output=" + enableRxTimestampOutput;
    }
}
