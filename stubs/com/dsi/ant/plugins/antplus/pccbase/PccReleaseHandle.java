// Stand-in for the ANT+ plugin library class of the same name: returned by a plugin access request;
// closing it cancels the request, or releases the plugin once access was granted. The access result
// reaches the request's receiver through it, at most once and not after close.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.io.Closeable;

public abstract class PccReleaseHandle<T extends AntPluginPcc> implements Closeable {

    protected final AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver;
    protected final AntPluginPcc.IDeviceStateChangeReceiver stateReceiver;

    private boolean closed;
    private boolean resultSent;

    protected PccReleaseHandle(AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        this.resultReceiver = resultReceiver;
        this.stateReceiver = stateReceiver;
    }

    /** Cancels the pending request or releases the granted plugin. */
    protected abstract void requestCancelled();

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        requestCancelled();
    }

    /** Passes the access result to the receiver unless the handle was closed or already answered. */
    void deliverResult(T pcc, RequestAccessResult result, DeviceState initialState) {
        synchronized (this) {
            if (closed || resultSent) {
                return;
            }
            resultSent = true;
        }
        resultReceiver.onResultReceived(pcc, result, initialState);
    }
}
