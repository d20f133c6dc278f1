/*
 * Remembers capability types per connection params in a SharedPreferences file named from a fixed
 * prefix plus cp.getId(), so params that share an id also share entries. register writes a true
 * boolean under the enum constant's name. populate reads every key in that file and adds the
 * matching enum constants to the caller's set, which is how ConnectionParams.getCapabilities
 * merges stored capabilities with expected ones.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Set;

/**
 * Stores capabilities registered for a connection params in shared preferences, so they are
 * remembered between sessions.
 */
public class CapabilityStore {

    // @formatter:off
    @NonNull
    private static final Logger L = new Logger("CapabilityStore");
    
    @NonNull
    private static final String CAPABILITY_STORE = "com.ralrevio.connector.conn.connections.params.CapabilityStore";
    // @formatter:on
    
    public static void register(@NonNull Context context, @NonNull ConnectionParams cp, @NonNull Capability.CapabilityType ct) {
        final SharedPreferences p = getPrefs(context, cp);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later populate sees the entry straight away.
        p.edit().putBoolean(ct.name(), true).apply();
    }
    
    static void populate(@NonNull Context context, @NonNull ConnectionParams cp,  
            @NonNull Set<Capability.CapabilityType> cts) {
        final SharedPreferences p = getPrefs(context, cp);
        // Only the keys are read and the stored boolean is ignored, so any key that is present
        // counts as registered.
        final Set<String> strings = p.getAll().keySet();
        
        for (String ctStr: strings) {
            try {
                // A key that names no enum constant makes valueOf throw; it is logged and skipped
                // so the remaining keys still load.
                final Capability.CapabilityType ct = Enum.valueOf(Capability.CapabilityType.class, ctStr);
                cts.add(ct);
            } catch (Exception e) {
                L.e("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    } 

    @NonNull
    private static SharedPreferences getPrefs(@NonNull Context context, @NonNull ConnectionParams cp) {
        // The file name includes the params id, so params with different ids keep separate
        // capability sets.
        return context.getSharedPreferences(CAPABILITY_STORE + "-" + cp.getId(), Context.MODE_PRIVATE);
    }
}
