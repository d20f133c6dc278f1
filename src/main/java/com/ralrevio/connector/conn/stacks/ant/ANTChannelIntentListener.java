package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

/**
 * Listens for ANT channel provider state change broadcasts and keeps the last reported channel
 * count, so it can be read from any thread.
 */
public class ANTChannelIntentListener extends GlobalIntentListener {

    private static final String ACTION_CHANNEL_PROVIDER_STATE_CHANGE = "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED";
    private static final String EXTRA_NEW_CHANNELS_AVAILABLE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE";
    private static final String EXTRA_NUM_CHANNELS_AVAILABLE = "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE";

    private static class MustLock {
        int numChannelsAvailable = 0;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Get the number of channels currently available, as reported by the last
     * channel provider state change broadcast.
     *
     * @return The number of channels currently available.
     */
    public int getNumChannelsAvailable() {
        synchronized (ML) {
            return ML.numChannelsAvailable;
        }
    }

    /**
     * Called for every state change broadcast, always before onNewChannelsAvailable.
     */
    protected void onStateChange(boolean isNewChannelsAvailable, int numChannelsAvailable) {
    }

    /**
     * Called when the channel provider reports that new channels are available.
     */
    protected void onNewChannelsAvailable(int numChannelsAvailable) {
    }

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        switch (action) {
            case ACTION_CHANNEL_PROVIDER_STATE_CHANGE:
                // Read the information we need from the intent
                boolean isNewChannelsAvailable = intent.getBooleanExtra(EXTRA_NEW_CHANNELS_AVAILABLE, false);
                // A missing count extra reads as 0 channels, and a missing flag reads as no new
                // channels.
                int numChannelsAvailable = intent.getIntExtra(EXTRA_NUM_CHANNELS_AVAILABLE, 0);

                // The count is stored before the callbacks run, so getNumChannelsAvailable()
                // inside a callback already returns the new value.
                synchronized (ML) {
                    ML.numChannelsAvailable = numChannelsAvailable;
                }

                onStateChange(isNewChannelsAvailable, numChannelsAvailable);

                // If there are new channels available, allow the application chance to access them.
                if (isNewChannelsAvailable) {
                    onNewChannelsAvailable(numChannelsAvailable);
                }
                break;
        }
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(ACTION_CHANNEL_PROVIDER_STATE_CHANGE);
    }

    /**
     * Only the count extra is set, so receivers read the new-channels flag as false and
     * onNewChannelsAvailable is not called.
     */
    static void notifyChannelCount(@NonNull Context context, int channelCount) {
        Intent intent = new Intent(ACTION_CHANNEL_PROVIDER_STATE_CHANGE);
        intent.putExtra(EXTRA_NUM_CHANNELS_AVAILABLE, channelCount);
        sendGlobalBroadcast(context, intent);
    }

}
