/*
 * Stands in for the device around a characteristic helper under test. It is the observer the
 * helper reports to, it records each capability the helper announces, and it turns raw bytes into
 * the packet the helper processes. Tests also use recorder to capture listener calls as strings,
 * and idle to run the callbacks helpers post to the main looper. Call idle before checking
 * detected or the recorded calls.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;


import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays BTLEDevice's part for a characteristic helper driven directly: the observer the device
 * hands each helper, and the bytes of a characteristic turned into a packet the way
 * BTLEDevice.processCharacteristic does.
 */
class HelperHost implements CharacteristicHelper.Observer {

    /**
     * Capability types in the order the helper announced them, with repeats kept.
     */
    final List<CapabilityType> detected = new ArrayList<>();

    private final ProductType productType;

    HelperHost(ProductType productType) {
        this.productType = productType;
    }

    Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Always true: a helper driven here always sees a connected device.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void onNewCapabilityDetected(@NonNull CapabilityType capabilityType) {
        detected.add(capabilityType);
    }

    /**
     * Never returns a capability, so a helper that looks one up always gets null.
     */
    @Override
    public Capability getCurrentCapability(@NonNull CapabilityType capabilityType) {
        return null;
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return productType;
    }

    /** The helper gets the characteristic's bytes as BTLEDevice hands them on. */
    static void receive(CharacteristicHelper helper, BTLECharacteristic.Type type, int... bytes) {
        byte[] data = bytes(bytes);
        // Cycling power measurement bytes go through their own factory, called with false; every
        // other type goes through Packet.create by type.
        Packet packet = type == BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT
                ? Packet.create_CPMM_Packet(data, false) : Packet.create(type, data);
        helper.processPacket(packet);
    }

    /**
     * Keeps the low 8 bits of each int, so 0xFE or 200 give the byte the unsigned value has on the
     * wire, and -1 would give 0xFF.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** A listener of the given interface that records each call as "method(args)". */
    static <T> T recorder(Class<T> listenerType, List<String> calls) {
        return recorder(listenerType, calls, new HashMap<>());
    }

    /** The same, also keeping the arguments of each method's last call. */
    static <T> T recorder(Class<T> listenerType, List<String> calls, Map<String, Object[]> lastArgs) {
        // A dynamic proxy implements the interface: each call appends the method name and its
        // arguments as Arrays.toString renders them, such as onMode[2, null], or "()" when there
        // are none, then returns null.
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                (proxy, method, args) -> {
                    // equals and hashCode, declared by Object, are answered by identity so the
                    // proxy works as a listener key, and they are never recorded.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    calls.add(method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    // A later call of the same method replaces the arguments kept for it.
                    lastArgs.put(method.getName(), args);
                    return null;
                }));
    }

    /** Runs the callbacks the helper posted to the main thread. */
    static void idle() {
        // Runs the tasks queued and due on the main looper, including those posted while they run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
