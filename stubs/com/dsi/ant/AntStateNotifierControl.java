// Stand-in for the ANT client library class of the same name: asks the ANT Radio Service to keep
// (or stop keeping) its "ANT active" state shown while an app uses ANT in the background.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;

public final class AntStateNotifierControl {

    public static final String ACTION_OVERRIDE_STATE_ACTIVE = "com.dsi.ant.intent.action.OVERRIDE_STATE_ACTIVE";
    public static final String ACTION_CANCEL_OVERRIDE_STATE_ACTIVE =
            "com.dsi.ant.intent.action.CANCEL_OVERRIDE_STATE_ACTIVE";
    public static final String EXTRA_OVERRIDE_ID = "com.dsi.ant.intent.extra.OVERRIDE_ID";

    private AntStateNotifierControl() {}

    public static void overrideStateActive(Context context, int overrideId) {
        send(context, ACTION_OVERRIDE_STATE_ACTIVE, overrideId);
    }

    public static void cancelOverrideStateActive(Context context, int overrideId) {
        send(context, ACTION_CANCEL_OVERRIDE_STATE_ACTIVE, overrideId);
    }

    private static void send(Context context, String action, int overrideId) {
        Intent intent = new Intent(action).setPackage(AntService.ANT_SERVICE_PACKAGE);
        intent.putExtra(EXTRA_OVERRIDE_ID, overrideId);
        context.sendBroadcast(intent);
    }
}
