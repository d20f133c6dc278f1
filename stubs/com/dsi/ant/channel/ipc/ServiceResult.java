// Stand-in for the ANT client library class of the same name: the outcome of one channel command,
// which the ANT Radio Service writes into the command's result Bundle.
package com.dsi.ant.channel.ipc;

import android.os.Bundle;

import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ServiceResult {

    private static final String KEY_SUCCESS = "com.dsi.ant.serviceresult.success";
    private static final String KEY_CHANNEL_EXISTS = "com.dsi.ant.serviceresult.channelexists";
    private static final String KEY_FAILURE_REASON = "com.dsi.ant.serviceresult.failurereason";
    private static final String KEY_ANT_MESSAGE = "com.dsi.ant.serviceresult.antmessage";

    public static final ServiceResult SUCCESS_RESULT = new ServiceResult(true, true, null, null);
    /** The channel the command was for no longer exists (released, or its service died). */
    public static final ServiceResult NO_CHANNEL_RESULT =
            new ServiceResult(false, false, AntCommandFailureReason.CHANNEL_RELEASING, null);

    private final boolean success;
    private final boolean channelExists;
    private final AntCommandFailureReason failureReason;
    private final AntMessageParcel antMessage;

    /** A failure for the given reason on a channel that still exists. */
    public ServiceResult(AntCommandFailureReason failureReason) {
        this(false, true, failureReason, null);
    }

    /** A failure the ANT chip reported with a channel response message. */
    public ServiceResult(AntMessageParcel channelResponse) {
        this(false, true, AntCommandFailureReason.CHANNEL_RESPONSE, channelResponse);
    }

    private ServiceResult(boolean success, boolean channelExists, AntCommandFailureReason failureReason,
            AntMessageParcel antMessage) {
        this.success = success;
        this.channelExists = channelExists;
        this.failureReason = failureReason;
        this.antMessage = antMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean channelExists() {
        return channelExists;
    }

    public AntCommandFailureReason getFailureReason() {
        return failureReason;
    }

    public AntMessageParcel getAntMessage() {
        return antMessage;
    }

    public String getDetailMessage() {
        if (success) {
            return "Success";
        }
        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE && antMessage != null) {
            return "Command failed: " + new ChannelResponseMessage(antMessage).getResponseCode();
        }
        return "Command failed: " + failureReason;
    }

    public void writeTo(Bundle bundle) {
        bundle.putBoolean(KEY_SUCCESS, success);
        bundle.putBoolean(KEY_CHANNEL_EXISTS, channelExists);
        bundle.putInt(KEY_FAILURE_REASON, failureReason == null ? 0 : failureReason.getRawValue());
        bundle.putParcelable(KEY_ANT_MESSAGE, antMessage);
    }

    /** A bundle the service wrote nothing into reads as a failure for an unknown reason. */
    public static ServiceResult readFrom(Bundle bundle) {
        if (!bundle.containsKey(KEY_SUCCESS)) {
            return new ServiceResult(AntCommandFailureReason.UNKNOWN);
        }
        bundle.setClassLoader(AntMessageParcel.class.getClassLoader());
        boolean success = bundle.getBoolean(KEY_SUCCESS);
        return new ServiceResult(success, bundle.getBoolean(KEY_CHANNEL_EXISTS),
                success ? null : AntCommandFailureReason.create(bundle.getInt(KEY_FAILURE_REASON)),
                bundle.<AntMessageParcel>getParcelable(KEY_ANT_MESSAGE));
    }

    @Override
    public String toString() {
        return "ServiceResult " + getDetailMessage();
    }
}
