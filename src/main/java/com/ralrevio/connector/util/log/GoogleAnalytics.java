package com.ralrevio.connector.util.log;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * Static helpers that forward usage events to the sender given to setSender. Until a sender is
 * set, every event is dropped.
 */
public abstract class GoogleAnalytics {

    @NonNull
    private static final String DEV_SUFFIX = "-dev";

    @NonNull
    private static final String EVENT_CATEGORY = "api";

    //--------------------------------------
    // Public API

    /**
     * This API allows an application to send a Google Analytics event.
     */
    public interface IGoogleAnalyticsSender {

        /**
         * Send a Google Analytics 'event'.
         *
         * @param category Event category
         * @param action Event action
         * @param name Event label
         * @param value Defined when possible
         */
        void sendEvent(@NonNull String category, @NonNull String action, @NonNull String name,
                @Nullable Long value);
    }

    /**
     * Sets the object whose sendEvent method will be called.
     * @param sender the object whose sendEvent method will be called
     */
    public static synchronized void setSender(IGoogleAnalyticsSender sender) {
        sSender = sender;
    }

    //--------------------------------------
    // Public methods

    /**
     * DEV Analytics for device error errors.
     *
     * @param context Context
     * @param ptype ProductType
     * @param error SensorConnectionError
     */
    public static void deviceError(@NonNull Context context, @NonNull ProductType ptype,
            @NonNull HardwareConnectorEnums.SensorConnectionError error) {
        String errorString = error + " (" + ptype + ")";
        send(context, "deviceError", errorString, null);
    }

    /**
     * DEV Analytics for btConnect events.
     *
     * @param context Context
     * @param ptype ProductType
     */
    public static void btConnected(@NonNull Context context, @NonNull ProductType ptype) {
        String name = ptype.name();
        assert name != null;
        send(context, "btConnected", name, null);
    }

    /**
     * DEV Analytics for discoveredDevice events.
     *
     * @param context Context
     * @param ptype ProductType
     */
    public static void discoveredDevice(@NonNull Context context, @NonNull ProductType ptype) {
        String name = ptype.name();
        assert name != null;
        send(context, "discoveredDevice", name, null);
    }

    /**
     * DEV Analytics for firmwareUpgradeResult events.
     *
     * @param context Context
     * @param ptype ProductType
     */
    public static void firmwareUpgradeResultDfu(@NonNull Context context,
            @NonNull ProductType ptype, @NonNull String result, int dfuMisses,
            int pollWaits) {
        // Packs both counts into one value: 3 misses and 12 waits give 30012. It can be split back
        // only while pollWaits stays below 10000. The multiply is done in int, so dfuMisses must
        // stay below 214748 to fit.
        long v = dfuMisses * 10000 + pollWaits;
        send(context, "firmwareUpgradeResultDfu", result + " (" + ptype.name() + ")", v);
    }

    /**
     * DEV Analytics for firmwareUpgradeResultCp events.
     *
     * @param context Context
     * @param ptype ProductType
     */
    public static void firmwareUpgradeResultCp(@NonNull Context context, @NonNull ProductType ptype,
            @NonNull String result) {
        send(context, "firmwareUpgradeResultCp", result + " (" + ptype.name() + ")", null);
    }

    /**
     * DEV Analytics for firmwareUpgradeTime events.
     *
     * @param context Context
     * @param ptype ProductType
     * @param duration long
     */
    public static void firmwareUpgradeTime(@NonNull Context context, @NonNull ProductType ptype,
            long duration) {
        String name = ptype.name();
        assert name != null;
        send(context, "firmwareUpgradeTime", name, duration);
    }

    /**
     * DEV Analytics for error events.
     *
     * @param context Context
     * @param tag String
     * @param fmt String
     * @param a Object...
     */
    public static void error(@NonNull Context context, @NonNull String tag, @NonNull String fmt,
            @NonNull Object... a) {
        // Builds "tag.fmt: a1 a2", so fmt is used as literal text, not as a format pattern. For
        // tag "X", fmt "bad" and args 1, 2 this gives "X.bad: 1 2". With no args, the trim leaves
        // "X.bad:".
        StringBuilder sb = new StringBuilder();
        sb.append(tag).append(".");
        sb.append(fmt).append(": ");
        for (Object o : a) {
            sb.append(o).append(" ");
        }
        final String msg = sb.toString().trim();

        send(context, "error", msg, null);

        // Logged locally even when no sender is set and send returns early.
        L.e("error", tag, msg);
    }

    /**
     * DEV analytics for run calibration value.
     *
     * @param context Context
     * @param calib_c
     */
    public static void runCalibrationValue(@NonNull Context context, double calib_c) {
        // Scaled by 100 and truncated toward zero: 1.236 is sent as 123 and -0.567 as -56.
        send(context, "runCalibrationValue", "shiftMethod", (long) (calib_c * 100));
    }

    /**
     * DEV analytics for run calibration result.
     *
     * @param context Context
     * @param result
     */
    public static void runCalibrationResult(@NonNull Context context,
            @NonNull RunCalibration.Result result) {
        String name = result.name();
        assert name != null;
        send(context, "runCalibrationResult", name, null);
    }

    /**
     * Send a Rflkt loadConfig Result
     *
     * @param context Context
     * @param ptype ProductType
     * @param result LoadConfigResult
     */
    public static void rflktLoadResult(@NonNull Context context, @NonNull ProductType ptype,
            Rflkt.LoadConfigResult result) {
        send(context, "rflktLoadResult", result + " (" + ptype.name() + ")", null);
    }

    /**
     * Send a Trainer Spindown Complete Result
     *
     * @param context Context
     * @param ptype ProductType
     */
    public static void spindownComplete(@NonNull Context context, @NonNull ProductType ptype,
            long duration) {
        String name = ptype.name();
        assert name != null;
        send(context, "spindownComplete", name, duration);
    }

    //--------------------------------------
    // Private

    @NonNull
    private static Logger L = new Logger("GoogleAnalytics");

    @Nullable
    private static IGoogleAnalyticsSender sSender = null;

    /**
     * Synchronized like setSender, so a sender set on another thread is seen here.
     */
    @Nullable
    private static synchronized IGoogleAnalyticsSender getSender() {
        return sSender;
    }

    private static void send(@NonNull Context context, @NonNull String event,
            @NonNull String name, @Nullable Long value) {
        // Read once into a local, so a concurrent setSender(null) cannot clear it between the null
        // check and the call.
        IGoogleAnalyticsSender sender = getSender();
        if (sender == null) {
            return;
        }

        L.v("send action=", event, "name=", name, "value=", value);

        String action = event;

        // Debug builds report "btConnected" as "btConnected-dev", which keeps those events apart
        // from release events. The category is always "api".
        if (AppEnv.isDebug(context)) {
            action += DEV_SUFFIX;
        }

        sender.sendEvent(EVENT_CATEGORY, action, name, value);
    }
}
