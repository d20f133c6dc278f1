/*
 * Discovers ANT sensors without the plugin search by cycling through every AntSensorType and
 * scanning one type at a time with that type's own AntPlusSensorAsyncScanner. isRunning schedules
 * a poll task after 3000 ms. Each run stops all scanners, advances to the next type (wrapping to
 * the first), starts its scan, and reschedules itself after 3000 ms if the scan started or 500 ms
 * if not. stop cancels the schedule and stops all scanners.
 */
package com.ralrevio.connector.conn.stacks.ant.discovery;

import android.content.Context;
import android.os.Handler;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;

class SearchOnlyDiscoverer extends AntDiscovery {
   
    private final Handler handler = new Handler();

    /**
     * If posting fails, the cycle marks itself not running, so isAvailable turns false and the
     * next isRunning call schedules a fresh cycle.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            synchronized (state) {
                if (state.running) {
                    stopAllSensors();
                    boolean started = advanceSensorType();        
                    boolean queued = false;
                    if (!started) {
                        // The scan did not start, try again after 500ms.
                        queued = handler.postDelayed(pollTask, 500L);
                    } else {
                        // Let's give it only 3 seconds per sensor type.
                        queued = handler.postDelayed(pollTask, 3000L);
                    }

                    if (!queued) {
                        state.running = false;
                    }
                }
            }
        }
    };   
    
    private class SearchState {
        /**
         * Index of the type most recently selected, kept within the scanner array by
         * selectSensorType; it is -1 only until the constructor selects a start index.
         */
        int selectedIndex = -1;
        boolean running = false;
    }
    
    private final SearchState state = new SearchState();
    
    /**
     * One scanner per enum constant, at the same index as in AntSensorType.values(), all sharing
     * the discovery callback.
     */
    private final AntPlusSensorAsyncScanner[] sensorSearchers = 
            new AntPlusSensorAsyncScanner[ANTSensorConnectionParams.AntSensorType.values().length];
    
    SearchOnlyDiscoverer(Context context, DiscoveryCallback callback) {
        this(context, callback, 0);
    }
    
    SearchOnlyDiscoverer(Context context, DiscoveryCallback callback, int startIndex) {
        super(context, callback);

        for (int index = 0; index < sensorSearchers.length; ++index) {
            sensorSearchers[index] = new AntPlusSensorAsyncScanner(
                    ANTSensorConnectionParams.AntSensorType.values()[index], 
                    callback);
        }

        // Because each poll advances before scanning, the first type scanned is startIndex + 1.
        // With the default 0, index 1 scans first and index 0 comes only after the wrap.
        selectSensorType(startIndex);
    }

    @Override
    void start() {
        stop();
    }

    /**
     * Negative values and values at or past the array length fall back to 0, which is what makes
     * the advance wrap around.
     */
    private void selectSensorType(int sensorTypeIndex) {
        synchronized (state) {                
            if (sensorTypeIndex < 0) {
                state.selectedIndex = 0;
            } else {
                if (sensorTypeIndex >= sensorSearchers.length) {
                    state.selectedIndex = 0;
                } else {
                    state.selectedIndex = sensorTypeIndex;
                }
            }
        }
    }
    
    private void stopAllSensors() {
        synchronized (state) {
            for (AntPlusSensorAsyncScanner scanner : sensorSearchers) {
                scanner.stopScan();
            }
        }
    }

    /**
     * Example: with 6 scanners and index 5, the next index is 6, which wraps to 0, so scanner 0
     * starts.
     */
    private boolean advanceSensorType() {
        boolean success = false;
        synchronized (state) {
            selectSensorType(state.selectedIndex + 1);
            AntPlusSensorAsyncScanner current = sensorSearchers[state.selectedIndex];
            success = current.startScan(getContext());
        }
        return success;
    }
    

    /**
     * Starts the cycle as a side effect when not running, and the first scan begins only after the
     * initial 3000 ms delay. Returns false if the handler could not take the task.
     */
    @Override
    boolean isRunning() {
        synchronized (state) {
            if (state.running) {
                return true;
            } else {
                state.running = handler.postDelayed(pollTask, 3000L);
                return state.running;
            }
        }
    }

    @Override
    void stop() {
        synchronized (state) {
            // The pending poll is removed first, so no queued run restarts a scan after the
            // scanners are stopped.
            handler.removeCallbacksAndMessages(null);
            if (state.running) {
                stopAllSensors();
                state.running = false;
            }
        }
    }

    @Override
    boolean isAvailable() {
        synchronized (state) {
            return state.running;
        }
    }
}
