/*
 * Sends connector events such as connections, errors, firmware upgrades, calibration and spindown
 * to Google Analytics. Each public method turns its arguments into an action name, a label string
 * and an optional numeric value and hands them to sendEvent. sendEvent drops everything when the
 * DISABLE_GOOGLE_ANALYTICS feature is on, and otherwise sends one event under the category "api"
 * through EasyTracker.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.Features;

public abstract class GoogleAnalytics {
    
    private static Logger LOG = new Logger("GoogleAnalytics");
    
    private static Boolean analyticsEnabled = null;
    
    public static void btConnected(Context ctx, ProductType productType) {
        // productType.name() throws if productType is null, whereas methods that concatenate the
        // enum, such as deviceError, print "null" instead.
        sendEvent(ctx, "btConnected", productType.name(), null);
    }
    public static void btConnectionStateTimes(Context ctx, String state, Long stateTimeMs) {
        sendEvent(ctx, "btConnectionStateTimes", state, stateTimeMs);
    }
    public static void deviceError(Context ctx, ProductType productType, HardwareConnectorEnums.SensorConnectionError errorReason) {
        sendEvent(ctx, "deviceError", errorReason + " (" + productType + ")", null);
    }
    public static void discoveredDevice(Context ctx, ProductType productType) {
        sendEvent(ctx, "discoveredDevice", productType.name(), null);
    }
    /**
     * Builds the label as name.reason: followed by each argument separated by spaces, then
     * trimmed; for name "Ant", reason "timeout" and args 5, "x" it becomes "Ant.timeout: 5 x", and
     * with no args "Ant.timeout:". The same text is also logged as an error.
     */
    public static void error(Context ctx, String name, String errReason, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(".");
        sb.append(errReason).append(": ");
        for(Object obj : args) {
            sb.append(obj).append(" ");
        }
        String errorText = sb.toString().trim();
        sendEvent(ctx, "error", errorText, null);
        LOG.e("error", name, errorText);
    }
    public static void firmwareUpgradeResultCp(Context ctx, ProductType productType, String result) {
        sendEvent(ctx, "firmwareUpgradeResultCp", result + " (" + productType.name() + ")", null);
    }
    public static void firmwareUpgradeResultDfu(Context ctx, ProductType productType, String result, int wrongGuesses, int attemptsThisGuess) {
        // Packs both counters into one value as 10000 times the wrong guesses plus the attempts,
        // so 2 wrong guesses and 3 attempts give 20003; the attempts count stays separable only
        // while it is below 10000.
        sendEvent(ctx, "firmwareUpgradeResultDfu", result + " (" + productType.name() + ")", (long)(10000*wrongGuesses + 1*attemptsThisGuess));
    }
    public static void firmwareUpgradeTime(Context ctx, ProductType productType, long upgradeTime) {
        sendEvent(ctx, "firmwareUpgradeTime", productType.name(), upgradeTime);
    }
    public static void rflktLoadResult(Context ctx, ProductType productType, Rflkt.LoadConfigResult result) {
        sendEvent(ctx, "rflktLoadResult", result + " (" + productType.name() + ")", null);
    }
    public static void runCalibrationResult(Context ctx, RunCalibration.Result result) {
        sendEvent(ctx, "runCalibrationResult", result.name(), null);
    }
    public static void runCalibrationValue(Context ctx, double value) {
        // Scales the value by 100 and truncates toward zero, so 1.237 is sent as 123.
        sendEvent(ctx, "runCalibrationValue", "shiftMethod", (long)(100*value));
    }
    public static void spindownComplete(Context ctx, ProductType productType, long time) {
        sendEvent(ctx, "spindownComplete", productType.name(), time);
    }

    private static void sendEvent(Context ctx, String action, String name, Long value) {
        
        if (!Features.isEnabled(Features.Type.DISABLE_GOOGLE_ANALYTICS)) {
            LOG.v("send enabled action=", action, "name=", name, "value=", value);
            // Debug builds append -dev to the action so their events can be told apart from
            // release ones.
            String actionCfg = action + (AppEnv.isDebug(ctx) ? "-dev" : "");
            EasyTracker.getInstance(ctx).send(MapBuilder.createEvent("api", actionCfg, name, value).build());
        } else {
            LOG.v("send disabled action=", action, "name=", name, "value=", value);
        }
    }
}
