/*
 * Defines the event codes of the user-data control point events and turns a received event into a
 * typed packet. create reads one unsigned byte as the event code and chooses a subclass from it.
 * That subclass reads the rest of the payload from the same decoder. The two upload subclasses
 * also receive the code, because each of them covers several events and checks the code again.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class representing event packets received from the Gym
 *
 */
public class GCUDCPE_Packet extends GCUDCP_Packet {

   @SuppressWarnings("WeakerAccess")
   public static class GCUDCP_EventCode {

      /**
       * Source-retention IntDef lets Android lint check int parameters against these seven
       * constants, with no cost at runtime.
       */
      @Retention(RetentionPolicy.SOURCE)
      @IntDef({NONE, USER_INFO_IN_EFFECT_EVENT, UPLOAD_ERROR, UPLOAD_PROCESSING_FINISHED, UPLOAD_ITEM_PROCESSING_PROGRESS, UPLOAD_ISSUE_FETCHED, UPLOAD_ISSUE_FETCHING_COMPLETE})
      public @interface GCUDCP_EventCodeEnum {
      }

      /**
       * Turns a code into its constant name for logging. An unknown value is passed to
       * Logger.assert_, and an empty string is returned.
       */
      static public String toString(int val) {
         switch (val) {
            case NONE:                           return "NONE";
            case USER_INFO_IN_EFFECT_EVENT:      return "USER_INFO_IN_EFFECT_EVENT";
            case UPLOAD_ERROR:                   return "UPLOAD_ERROR";
            case UPLOAD_PROCESSING_FINISHED:     return "UPLOAD_PROCESSING_FINISHED";
            case UPLOAD_ITEM_PROCESSING_PROGRESS:return "UPLOAD_ITEM_PROCESSING_PROGRESS";
            case UPLOAD_ISSUE_FETCHED:           return "UPLOAD_ISSUE_FETCHED";
            case UPLOAD_ISSUE_FETCHING_COMPLETE: return "UPLOAD_ISSUE_FETCHING_COMPLETE";
         }

         Logger.assert_(val);
         return "";
      }

      /**
       * These are the wire byte values that create matches. Values between them, such as 0x02 to
       * 0x0A, match no constant and reach the default branch of create.
       */
      public static final int NONE                            = 0x00;
      public static final int USER_INFO_IN_EFFECT_EVENT       = 0x01;
      public static final int UPLOAD_ERROR                    = 0x0B;
      public static final int UPLOAD_PROCESSING_FINISHED      = 0x0C;
      public static final int UPLOAD_ITEM_PROCESSING_PROGRESS = 0x0D;
      public static final int UPLOAD_ISSUE_FETCHED            = 0x29;
      public static final int UPLOAD_ISSUE_FETCHING_COMPLETE  = 0x2A;
   }

   @NonNull
   public static GCUDCPE_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
      // After this read the decoder points at the first payload byte, which is where each subclass
      // constructor expects to start.
      int eventCode = decoder.uint8();
      switch (eventCode) {
         case GCUDCPE_Packet.GCUDCP_EventCode.NONE:
            throw new Packet.PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + eventCode);
         case GCUDCPE_Packet.GCUDCP_EventCode.USER_INFO_IN_EFFECT_EVENT:
            return new GCUDCPE_UserInfoInEffectPacket(decoder);
         case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ERROR:
         case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_PROCESSING_FINISHED:
         case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ITEM_PROCESSING_PROGRESS:
            return new GCUDCPE_ItemUploadPacket(decoder, eventCode);
         case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHED:
         case GCUDCPE_Packet.GCUDCP_EventCode.UPLOAD_ISSUE_FETCHING_COMPLETE:
            return new GCUDCPE_UploadIssuesPacket(decoder, eventCode);
         // An unknown code raises PacketDecodingError, the same as NONE.
         default:
            throw new Packet.PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + eventCode);
      }
   }

   /**
    * Protected so that only subclasses build instances, each passing its own Packet.Type.
    */
   protected GCUDCPE_Packet(@NonNull Type type) {
      super(type);
   }

}
