// Stand-in for the ANT client library class of the same name: a snapshot of an adapter's burst
// transfer state.
package com.dsi.ant.channel;

public final class BurstState {

    private final boolean transmitInProgress;
    private final boolean processing;
    private final int maxBurstSize;

    public BurstState(boolean transmitInProgress, boolean processing, int maxBurstSize) {
        this.transmitInProgress = transmitInProgress;
        this.processing = processing;
        this.maxBurstSize = maxBurstSize;
    }

    /** True while a burst or acknowledged transmission is under way on the adapter. */
    public boolean isTransmitInProgress() {
        return transmitInProgress;
    }

    public boolean isProcessing() {
        return processing;
    }

    public int getMaxBurstSize() {
        return maxBurstSize;
    }

    @Override
    public String toString() {
        return "BurstState [transmitInProgress=" + transmitInProgress + " processing=" + processing
                + " maxBurstSize=" + maxBurstSize + "]";
    }
}
