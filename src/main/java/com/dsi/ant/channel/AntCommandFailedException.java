package com.dsi.ant.channel;

import com.dsi.ant.channel.ipc.ServiceResult;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Exception which designates the failure of a command sent to the ant chip.
 */
public class AntCommandFailedException extends Exception
{  
   /**
    * Fixed so serialized instances stay compatible while the fields are unchanged.
    */
   private static final long serialVersionUID = -3831208250794408210L;
   
   /**
    * Stays UNKNOWN, and antMessage stays null, when the constructor receives a null ServiceResult.
    */
   private AntCommandFailureReason failureReason = AntCommandFailureReason.UNKNOWN;
   private MessageFromHostType attemptedMessageType;
   private AntMessageParcel antMessage = null;
   
   /**
    * Constructor
    * @param attemptedMessageType The type of the command which was sent to 
    * the ANT chip
    * @param serviceResult The result of the command from the ANT service
    */
   public AntCommandFailedException(MessageFromHostType attemptedMessageType,
         ServiceResult serviceResult)
   {
      // describeResult handles a null result itself, because super must run before the null check
      // below.
      super(describeResult(serviceResult));
      this.attemptedMessageType = attemptedMessageType;
      
      if(null != serviceResult) {
         failureReason = serviceResult.getFailureReason();
         antMessage = serviceResult.getAntMessage();
      }
   }
   
   /**
    * Returns a human readable description of the internal result.
    * @param failureResult Failure Result to describe
    * @return String description of the failure
    */
   private static String describeResult(ServiceResult failureResult)
   {
      if (null != failureResult) {
         return failureResult.getDetailMessage();
      } else {
         return "Null result";
      }
   }
   
   /**
    * Get categorical reason of the failure
    * @return The reason of the failure
    */
   public AntCommandFailureReason getFailureReason()
   {
      return failureReason;
   }
   
   /**
    * Get the type of the command that was sent to the ANT chip
    * @return The attempted message type
    */
   public MessageFromHostType getAttemptedMessageType()
   {
      return attemptedMessageType;
   }
   
   /**
    * Gets the ANT message associated with this failure.
    * 
    * To retrieve a channel response, use {@link getResponseMessage}.
    * @return An ANT message, or null if one is not available for this 
    * failure reason
    */
   public AntMessageParcel getAntMessage()
   {
      return antMessage;
   }
   
   /**
    * Retrieves the channel response raised by the ANT chip for a 
    * failed command.
    * @return The channel response message, or null if the failure reason
    *   is not {@link AntCommandFailureReason#CHANNEL_RESPONSE}.
    */
   public ChannelResponseMessage getResponseMessage()
   {
      // A new ChannelResponseMessage is built on every call. For any other failure reason, null is
      // returned even when an ANT message is present.
      ChannelResponseMessage message = null;
      if(AntCommandFailureReason.CHANNEL_RESPONSE == failureReason) {
         message = new ChannelResponseMessage(antMessage);
      }
      return message; 
   }
}
