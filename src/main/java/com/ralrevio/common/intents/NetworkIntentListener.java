/*
 * Watches connectivity broadcasts, works out the active network's state, and reports it only when
 * it differs from the last state seen. On each CONNECTIVITY_ACTION it queries ConnectivityManager
 * instead of reading the intent's extras. A missing manager or active network counts as
 * DISCONNECTED, and a null state counts as UNKNOWN. onNetworkConnectionStateChanged fires on every
 * change, and onNetworkConnected fires as well when the new state is CONNECTED.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

/**
 * A basic IntentListener that notifies of active network connection state changes.
 */
public class NetworkIntentListener extends GlobalIntentListener {

    /**
     * Starts as UNKNOWN, so the first broadcast after creation reports a change unless the network
     * itself reads UNKNOWN.
     */
    @NonNull
    private NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

    protected void onNetworkConnected() {
    }

    protected void onNetworkConnectionStateChanged(@NonNull NetworkInfo.State connStateNew,
                                                   @NonNull NetworkInfo.State connStatePrev) {
    }

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Context context = getContext();
            // getContext is null once stopped, so a late broadcast leaves the stored state
            // untouched.
            if (context == null)
                return;

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State connStateNew;   // Normalize NetworkInfo.State onto connStateNew

            if (connectivityManager == null) {
                connStateNew = NetworkInfo.State.DISCONNECTED;    // Bad news
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                if (activeNetwork == null) {
                    connStateNew = NetworkInfo.State.DISCONNECTED;
                } else {
                    NetworkInfo.State tmpState = activeNetwork.getState();
                    if (tmpState == null) {
                        connStateNew = NetworkInfo.State.UNKNOWN;
                    } else {
                        connStateNew = tmpState;
                    }
                }
            }

            // Repeated broadcasts with an unchanged state are dropped; two CONNECTED broadcasts in
            // a row fire callbacks only once.
            if (networkState != connStateNew) {
                NetworkInfo.State connStatePrev = networkState;
                onNetworkConnectionStateChanged(connStateNew, connStatePrev);

                // This runs after the general callback, so subclasses see the change before the
                // connected notice.
                if (connStateNew == NetworkInfo.State.CONNECTED) {
                    onNetworkConnected();
                }

                // Updated only after both callbacks, so the field still holds the old state while
                // they run.
                networkState = connStateNew;
            }
        }
    }

    @Override
    protected final void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
