// Plain stand-in for the ANT+ Plugins Service, the separate app (com.dsi.ant.plugins.antplus) that
// the ANT+ plugin library's Pcc classes would bind to. It is no part of that library: it plays the
// service in this process, so that the project's ANT+ device code runs without the app. The app
// itself must still count as installed (its package known to the PackageManager), as the library
// checks that first.
//
// A test tells it which ANT+ devices are in range (addDevice), then plays the device through the
// plugin: deliver() hands a decoded event to the receiver a Pcc subscribed for it, setDeviceState()
// changes the connection state, getRequests() lists what the plugins asked of their devices.
// Access and search results arrive on the main looper, as from the service; events and state
// changes are delivered on the calling thread.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public final class AntPluginServiceStandIn {

    /** Device number of a request for any device of the plugin's type. */
    public static final int ANY_DEVICE = -1;

    /** Receives what a scan finds. */
    public interface ScanListener {
        void onDeviceFound(DeviceType deviceType, int deviceNumber, boolean alreadyConnected);

        void onRssiUpdate(DeviceType deviceType, int deviceNumber, int rssi);
    }

    private static final AntPluginServiceStandIn INSTANCE = new AntPluginServiceStandIn();

    private static final class Device {
        final DeviceType type;
        final int number;

        Device(DeviceType type, int number) {
            this.type = type;
            this.number = number;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Device && ((Device) o).type == type && ((Device) o).number == number;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, number);
        }
    }

    /** A Pcc's access request: searching while {@code device} is null, then connected. */
    private static final class Access {
        final AntPluginPcc pcc;
        final int requestedNumber;
        final PccReleaseHandle<?> handle;
        Device device;

        Access(AntPluginPcc pcc, int requestedNumber, PccReleaseHandle<?> handle) {
            this.pcc = pcc;
            this.requestedNumber = requestedNumber;
            this.handle = handle;
        }

        boolean wants(Device d) {
            return device == null && pcc.pluginDeviceType == d.type
                    && (requestedNumber == ANY_DEVICE || requestedNumber == d.number);
        }
    }

    private final Set<Device> devices = new LinkedHashSet<>();
    private final List<Access> accesses = new ArrayList<>();
    private final Map<ScanListener, EnumSet<DeviceType>> scans = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private AntPluginServiceStandIn() {}

    public static AntPluginServiceStandIn get() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------------------------------------
    // What a test does

    /** A device comes in range: searches for it are granted, scans report it. */
    public synchronized void addDevice(DeviceType deviceType, int deviceNumber) {
        Device device = new Device(deviceType, deviceNumber);
        devices.add(device);
        for (Access access : accesses) {
            if (access.wants(device)) {
                grant(access, device);
            }
        }
        for (Map.Entry<ScanListener, EnumSet<DeviceType>> scan : scans.entrySet()) {
            if (scan.getValue().contains(deviceType)) {
                reportFound(scan.getKey(), device);
            }
        }
    }

    /**
     * The connection to a device changes state; each connected Pcc's state receiver hears it. A
     * DEAD connection ends.
     */
    public void setDeviceState(DeviceType deviceType, int deviceNumber, DeviceState state) {
        for (AntPluginPcc pcc : connectedPccs(deviceType, deviceNumber, state == DeviceState.DEAD)) {
            pcc.currentDeviceState = state;
            AntPluginPcc.IDeviceStateChangeReceiver receiver = pcc.deviceStateChangeReceiver;
            if (receiver != null) {
                receiver.onDeviceStateChange(state);
            }
        }
    }

    /**
     * Hands an event of the device to each connected Pcc's receiver of that type.
     *
     * @return the number of receivers that got it
     */
    public <R> int deliver(DeviceType deviceType, int deviceNumber, Class<R> receiverType, Consumer<R> event) {
        int count = 0;
        for (AntPluginPcc pcc : connectedPccs(deviceType, deviceNumber, false)) {
            R receiver = pcc.getSubscribedReceiver(receiverType);
            if (receiver != null) {
                event.accept(receiver);
                count++;
            }
        }
        return count;
    }

    /** Hands a raw plugin event message (dispatched on arg1) to each connected Pcc of the device. */
    public int deliverPluginEvent(DeviceType deviceType, int deviceNumber, Message event) {
        List<AntPluginPcc> pccs = connectedPccs(deviceType, deviceNumber, false);
        for (AntPluginPcc pcc : pccs) {
            pcc.handlePluginEvent(Message.obtain(event));
        }
        return pccs.size();
    }

    /** Scans that look for this device's type hear its RSSI. */
    public void reportRssi(DeviceType deviceType, int deviceNumber, int rssi) {
        List<ScanListener> listeners = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<ScanListener, EnumSet<DeviceType>> scan : scans.entrySet()) {
                if (scan.getValue().contains(deviceType)) {
                    listeners.add(scan.getKey());
                }
            }
        }
        for (ScanListener listener : listeners) {
            listener.onRssiUpdate(deviceType, deviceNumber, rssi);
        }
    }

    /** The requests and commands the plugins sent to their devices, as "TYPE:number name". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** Forgets all devices, connections, scans and requests. */
    public synchronized void reset() {
        devices.clear();
        accesses.clear();
        scans.clear();
        requests.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // What the plugin library does

    synchronized void requestAccess(AntPluginPcc pcc, int deviceNumber, PccReleaseHandle<?> handle) {
        Access access = new Access(pcc, deviceNumber, handle);
        accesses.add(access);
        for (Device device : devices) {
            if (access.wants(device)) {
                grant(access, device);
                return;
            }
        }
    }

    synchronized void release(AntPluginPcc pcc) {
        for (int i = accesses.size() - 1; i >= 0; i--) {
            if (accesses.get(i).pcc == pcc) {
                accesses.remove(i);
                pcc.currentDeviceState = DeviceState.DEAD;
            }
        }
    }

    /** Records the command; the reply's arg1 is 0 (success), or null when not connected. */
    synchronized Message handleCommand(AntPluginPcc pcc, Message cmd) {
        if (!request(pcc, "command " + cmd.what)) {
            return null;
        }
        Message reply = Message.obtain();
        reply.what = cmd.what;
        reply.arg1 = 0;
        return reply;
    }

    synchronized boolean request(AntPluginPcc pcc, String request) {
        for (Access access : accesses) {
            if (access.pcc == pcc && access.device != null) {
                requests.add(access.device.type + ":" + access.device.number + " " + request);
                return true;
            }
        }
        return false;
    }

    public synchronized void startScan(ScanListener listener, EnumSet<DeviceType> deviceTypes) {
        scans.put(listener, deviceTypes);
        for (Device device : devices) {
            if (deviceTypes.contains(device.type)) {
                reportFound(listener, device);
            }
        }
    }

    public synchronized void stopScan(ScanListener listener) {
        scans.remove(listener);
    }

    static <T extends AntPluginPcc> void postResult(final PccReleaseHandle<T> handle, final T pcc,
            final RequestAccessResult result, final DeviceState state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handle.deliverResult(pcc, result, state);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------

    private void grant(Access access, Device device) {
        access.device = device;
        access.pcc.antDeviceNumber = device.number;
        access.pcc.currentDeviceState = DeviceState.TRACKING;
        postGranted(access.handle, access.pcc);
    }

    @SuppressWarnings("unchecked")
    private static <T extends AntPluginPcc> void postGranted(PccReleaseHandle<T> handle, AntPluginPcc pcc) {
        postResult(handle, (T) pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
    }

    private boolean isConnected(Device device) {
        for (Access access : accesses) {
            if (device.equals(access.device)) {
                return true;
            }
        }
        return false;
    }

    private void reportFound(final ScanListener listener, final Device device) {
        final boolean connected = isConnected(device);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceFound(device.type, device.number, connected);
            }
        });
    }

    private synchronized List<AntPluginPcc> connectedPccs(DeviceType deviceType, int deviceNumber, boolean remove) {
        Device device = new Device(deviceType, deviceNumber);
        List<AntPluginPcc> pccs = new ArrayList<>();
        for (int i = accesses.size() - 1; i >= 0; i--) {
            if (device.equals(accesses.get(i).device)) {
                pccs.add(0, accesses.get(i).pcc);
                if (remove) {
                    accesses.remove(i);
                }
            }
        }
        return pccs;
    }
}
