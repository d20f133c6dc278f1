package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

/** 
 * Exception indicating that a channel could not be acquired for a given reason.
 */
public final class ChannelNotAvailableException extends Exception implements Parcelable
{
   private static final long serialVersionUID = -2385032501709296766L;
   
   /** The reason indicating why the channel is not available. */
   public final ChannelNotAvailableReason reasonCode;
 
   /**
    * Instantiates a new exception indicating the given reason code.
    * 
    * @param reasonCode  The reason the channel is not available.
    */
   public ChannelNotAvailableException(ChannelNotAvailableReason reasonCode) {
      super("Could not acquire channel. Reason = " + reasonCode);
      this.reasonCode = reasonCode;
   }

   /**
    * Instantiates a new exception indicating the given reason code and with the
    * specified detail message.
    * 
    * @param reasonCode  The reason the channel is not available.
    */
   public ChannelNotAvailableException(ChannelNotAvailableReason reasonCode,
         String detailMessage) {
      super(detailMessage);
      this.reasonCode = reasonCode;
   }

   private ChannelNotAvailableException(Parcel in) {
      // Reads in the same order writeToParcel writes: reason raw value first, then message. The
      // message comes back as the detail message, so text built by the one-argument constructor is
      // restored as is and not prefixed again.
      this(ChannelNotAvailableReason.create(in.readInt()), in.readString());
   }

   @Override
   public int describeContents() {
      return 0;
   }
   
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The order of these two writes must match the Parcel constructor, or unparceling reads the
      // message as the reason.
      dest.writeInt(reasonCode.getRawValue());
      dest.writeString(this.getMessage());
   }
 
   public static final Parcelable.Creator<ChannelNotAvailableException> CREATOR
                     = new Parcelable.Creator<ChannelNotAvailableException>()
   {
      // Builds the exception through the private Parcel constructor, which rebuilds the reason
      // from its raw value.
      public ChannelNotAvailableException readFromParcel(Parcel in) {
         return new ChannelNotAvailableException(in);
      }
      
      public ChannelNotAvailableException[] newExceptionArray(int size) {
         return new ChannelNotAvailableException[size];
      }

      @Override
      public ChannelNotAvailableException[] newArray(int size) {
         return newExceptionArray(size);
      }

      @Override
      public ChannelNotAvailableException createFromParcel(Parcel in) {
         return readFromParcel(in);
      }
   };
}
