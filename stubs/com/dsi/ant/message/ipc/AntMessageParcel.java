// Stand-in for the ANT client library class of the same name: one ANT message as the radio service
// hands it over, its message ID and its content bytes (without sync, length and checksum).
package com.dsi.ant.message.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.message.MessageUtils;

public final class AntMessageParcel implements Parcelable {

    private final int messageId;
    private final byte[] messageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        this.messageId = messageId;
        this.messageContent = messageContent.clone();
    }

    public int getMessageId() {
        return messageId;
    }

    public byte[] getMessageContent() {
        return messageContent.clone();
    }

    @Override
    public String toString() {
        return "AntMessageParcel 0x" + Integer.toHexString(messageId) + " " + MessageUtils.getHexString(messageContent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeByteArray(messageContent);
    }

    public static final Parcelable.Creator<AntMessageParcel> CREATOR = new Parcelable.Creator<AntMessageParcel>() {
        @Override
        public AntMessageParcel createFromParcel(Parcel in) {
            int id = in.readInt();
            return new AntMessageParcel(id, in.createByteArray());
        }

        @Override
        public AntMessageParcel[] newArray(int size) {
            return new AntMessageParcel[size];
        }
    };
}
