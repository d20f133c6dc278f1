// Stand-in for the ANT client library class of the same name: a snapshot of an adapter's
// background scan state.
package com.dsi.ant.channel;

public final class BackgroundScanState {

    private final boolean configured;
    private final boolean inProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        this.configured = configured;
        this.inProgress = inProgress;
    }

    /** True while a channel of the adapter is assigned as a background scanning channel. */
    public boolean isConfigured() {
        return configured;
    }

    /** True while that channel is open and scanning. */
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public String toString() {
        return "BackgroundScanState [configured=" + configured + " inProgress=" + inProgress + "]";
    }
}
