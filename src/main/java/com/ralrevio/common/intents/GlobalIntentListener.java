/*
 * Registers and unregisters the listener's mReceiver on the context that IntentListener supplies,
 * so broadcasts from outside the app can reach it. Both calls do nothing when getContext gives
 * null. sendGlobalBroadcast sends to the matching receivers of every app.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * An IntentListener for system-wide broadcasts: its receiver is registered on the start context and
 * also takes broadcasts that other apps send.
 */
public abstract class GlobalIntentListener extends IntentListener {

    @Override
    protected void registerReceiver(IntentFilter filter) {
        Context context = getContext();
        // With no context there is nothing to register on, so the call returns without error.
        if (context == null)
            return;
        // From Android 13 (TIRAMISU) on, a receiver registered at run time must say whether it is
        // exported, and RECEIVER_EXPORTED lets other apps' broadcasts in. Older versions take the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void unregisterReceiver() {
        Context context = getContext();
        // Skipped when there is no context, as registration is.
        if (context != null)
            context.unregisterReceiver(mReceiver);
    }

    public static void sendGlobalBroadcast(@NonNull Context context, @NonNull Intent intent) {
        context.sendBroadcast(intent);
    }
}
