// Stand-in for the ANT client library class of the same name: how long the ANT chip may hold low
// priority events before it flushes them to the host (encoded by ConfigureEventBufferMessage).
package com.dsi.ant.channel;

import com.dsi.ant.message.fromhost.ConfigureEventBufferMessage;

public final class EventBufferSettings {

    public static final EventBufferSettings DEFAULT_EVENT_BUFFER_SETTINGS = new EventBufferSettings(2000);
    public static final EventBufferSettings DISABLE_EVENT_BUFFER_SETTINGS = new EventBufferSettings(0);

    private final ConfigureEventBufferMessage message;

    /** {@code bufferTimeMs} 0 disables buffering. */
    public EventBufferSettings(int bufferTimeMs) {
        message = bufferTimeMs == 0 ? ConfigureEventBufferMessage.DISABLE_EVENT_BUFFERING
                : new ConfigureEventBufferMessage(ConfigureEventBufferMessage.BufferEvents.LOW_PRIORITY,
                        ConfigureEventBufferMessage.MAX_BUFFER_SIZE,
                        bufferTimeMs / ConfigureEventBufferMessage.TIME_INCREMENTS);
    }

    public int getEventBufferTime() {
        return message.getRealMaxBufferTimeBeforeFlush();
    }

    public boolean isEnabled() {
        return message.getMaxBufferTimeBeforeFlush() != 0;
    }

    /** The command that applies these settings. */
    public ConfigureEventBufferMessage getConfigureEventBufferMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "EventBufferSettings " + (isEnabled() ? getEventBufferTime() + "ms" : "disabled");
    }
}
