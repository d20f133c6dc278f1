// Stand-in for the ANT client library interface of the same name: receives the events of the ANT
// adapter that hosts a channel.
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

public interface IAntAdapterEventHandler {

    void onBackgroundScanStateChange(BackgroundScanState newBackgroundScanState);

    void onBurstStateChange(BurstState newBurstState);

    void onEventBufferSettingsChange(EventBufferSettings newEventBufferSettings);

    void onLibConfigChange(LibConfig newLibConfig);
}
