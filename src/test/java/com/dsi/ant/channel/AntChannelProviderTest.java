package com.dsi.ant.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.DeadObjectException;

import com.dsi.ant.AntRadioServiceStandIn;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromhost.MessageFromHostType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel rules the ANT sensor connections rest on: how the service's refusals reach the caller. */
@RunWith(RobolectricTestRunner.class)
public class AntChannelProviderTest {

    @Test
    public void refusedCommandsAndAcquiresBecomeExceptions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AntChannelProvider provider = new AntChannelProvider(new AntRadioServiceStandIn().onBind(null));
        AntChannel channel = provider.acquireChannel(context, PredefinedNetwork.ANT_PLUS);

        // Opening an unassigned channel: the chip's response travels in the exception.
        try {
            channel.open();
            fail("opened an unassigned channel");
        } catch (AntCommandFailedException e) {
            assertEquals(MessageFromHostType.OPEN_CHANNEL, e.getAttemptedMessageType());
            assertEquals(AntCommandFailureReason.CHANNEL_RESPONSE, e.getFailureReason());
            assertEquals(ResponseCode.CHANNEL_IN_WRONG_STATE, e.getResponseMessage().getResponseCode());
        }
        // Assign and set the channel ID first; with both done, the same open that failed above
        // succeeds and leaves the channel searching.
        channel.assign(ChannelType.BIDIRECTIONAL_SLAVE);
        channel.setChannelId(new ChannelId(4321, 120, 1));
        channel.open();
        assertEquals(ChannelState.SEARCHING, channel.requestChannelStatus().getChannelState());
        assertEquals(new ChannelId(4321, 120, 1), channel.requestChannelId().getChannelId());

        // A released channel reads as a dead service.
        channel.release();
        try {
            channel.close();
            fail("closed a released channel");
        } catch (DeadObjectException expected) {
        }

        // With every channel taken, the service's reason comes back in the exception.
        for (int free = provider.getNumChannelsAvailable(); free > 0; free--) {
            provider.acquireChannel(context, PredefinedNetwork.ANT_PLUS);
        }
        try {
            provider.acquireChannel(context, PredefinedNetwork.ANT_PLUS);
            fail("acquired a ninth channel");
        } catch (ChannelNotAvailableException e) {
            assertEquals(ChannelNotAvailableReason.ALL_CHANNELS_IN_USE, e.reasonCode);
        }
        try {
            // This runs after the pool is exhausted and still expects IllegalArgumentException, so
            // the invalid network is rejected whether or not a channel is free.
            provider.acquireChannel(context, PredefinedNetwork.INVALID);
            fail("acquired a channel on the invalid network");
        } catch (IllegalArgumentException expected) {
        }
    }
}
