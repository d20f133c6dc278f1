/*
 * Defines a typed view of a FIT message numbered 65282, one entry of a segment leaderboard, on top
 * of the generic Mesg class. A static block builds a template holding eight field definitions,
 * each with a name, number, scale, offset, units and profile type. The two constructors either
 * create a fresh message for number 65282 through Factory or wrap an existing Mesg. Each getter
 * and setter reaches one field by its number constant, always at array index 0 and the main
 * subfield, and converts values to and from Java types.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class WahooSegmentLeaderboardEntryMesg extends Mesg {
   /**
    * The static block and the accessors address each field by these constants.
    */
   public static final int MessageIndexFieldNum = 254;
   public static final int NameFieldNum = 0;
   public static final int TypeFieldNum = 1;
   public static final int GroupPrimaryKeyFieldNum = 2;
   public static final int ActivityIdFieldNum = 3;
   public static final int SegmentTimeFieldNum = 4;
   public static final int ActivityIdStringFieldNum = 5;
   public static final int SegmentUuidFieldNum = 6;

   /**
    * Built once when the class loads, in the static block below.
    */
   protected static final Mesg segmentLeaderboardEntryMesg;

   static {
      // Message number 65282 must equal the one passed to Factory.createMesg in the no-argument
      // constructor.
      segmentLeaderboardEntryMesg = new Mesg("WahooSegmentLeaderboardEntryMesg", 65282);
      // The accessors find fields only by these numbers, so a field's number here must match its
      // constant, or getters and setters will address a different field.
      segmentLeaderboardEntryMesg.addField(new Field("message_index", MessageIndexFieldNum, 132, 1.0, 0.0, "", false, Profile.Type.MESSAGE_INDEX));
      segmentLeaderboardEntryMesg.addField(new Field("name", NameFieldNum, 7, 1.0, 0.0, "", false, Profile.Type.STRING));
      // The type field holds the enum's raw number. getType and setType convert between that
      // number and SegmentLeaderboardType.
      segmentLeaderboardEntryMesg.addField(new Field("type", TypeFieldNum, 0, 1.0, 0.0, "", false, Profile.Type.SEGMENT_LEADERBOARD_TYPE));
      segmentLeaderboardEntryMesg.addField(new Field("group_primary_key", GroupPrimaryKeyFieldNum, 134, 1.0, 0.0, "", false, Profile.Type.UINT32));
      segmentLeaderboardEntryMesg.addField(new Field("activity_id", ActivityIdFieldNum, 134, 1.0, 0.0, "", false, Profile.Type.UINT32));
      // With a scale of 1000 and units of seconds, the stored integer is seconds times 1000. A
      // time of 12.345 s is kept as 12345, and getSegmentTime returns 12.345.
      segmentLeaderboardEntryMesg.addField(new Field("segment_time", SegmentTimeFieldNum, 134, 1000.0, 0.0, "s", false, Profile.Type.UINT32));
      segmentLeaderboardEntryMesg.addField(new Field("activity_id_string", ActivityIdStringFieldNum, 7, 1.0, 0.0, "", false, Profile.Type.STRING));
      segmentLeaderboardEntryMesg.addField(new Field("segment_uuid", SegmentUuidFieldNum, 7, 1.0, 0.0, "", false, Profile.Type.STRING));
   }

   public WahooSegmentLeaderboardEntryMesg() {
      // The number passed here and the one in the static block must agree for the new object to be
      // this message type.
      super(Factory.createMesg(65282));
   }

   public WahooSegmentLeaderboardEntryMesg(@NonNull final Mesg mesg) {
      // Lets typed getters read a message that was built elsewhere, such as one read from a file,
      // through this class's field numbers.
      super(mesg);
   }

   @Nullable
   public Integer getMessageIndex(){
      // Index 0 picks the first value of the field, and SUBFIELD_INDEX_MAIN_FIELD reads it as the
      // main field rather than as a subfield.
      return getFieldIntegerValue(MessageIndexFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setMessageIndex(@NonNull Integer message_index){
      setFieldValue(MessageIndexFieldNum, 0, message_index, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   /**
    * This overrides Mesg.getName, so calls through a Mesg reference also read field 0.
    */
   @Override
   @Nullable
   public String getName(){
      return getFieldStringValue(NameFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setName(@NonNull String name){
      setFieldValue(NameFieldNum, 0, name, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   @Nullable
   public SegmentLeaderboardType getType(){
      // Null when the field is absent from the message.
      Short value = getFieldShortValue(TypeFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
      if(value == null)
         return null;
      else
         return SegmentLeaderboardType.getByValue(value);
   }

   public void setType(@NonNull SegmentLeaderboardType type){
      // Only the enum's numeric value is stored, so getType later rebuilds the enum from that
      // number with getByValue.
      setFieldValue(TypeFieldNum, 0, type.value, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   @Nullable
   public Long getGroupPrimaryKey(){
      return getFieldLongValue(GroupPrimaryKeyFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setGroupPrimaryKey(@NonNull Long key){
      setFieldValue(GroupPrimaryKeyFieldNum, 0, key, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   @Nullable
   public Long getActivityId(){
      return getFieldLongValue(ActivityIdFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setActivityId(@NonNull Long id){
      setFieldValue(ActivityIdFieldNum, 0, id, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   @Nullable
   public Float getSegmentTime(){
      return getFieldFloatValue(SegmentTimeFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setSegmentTime(@NonNull Float time){
      // Pass seconds, not the scaled integer: 12.345 goes in as 12.345 and is stored through the
      // field's scale of 1000.
      setFieldValue(SegmentTimeFieldNum, 0, time, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   @Nullable
   public String getActivityIdString(){
      // This string is a separate field from the numeric activity_id (field 3), so setting one
      // leaves the other unchanged.
      return getFieldStringValue(ActivityIdStringFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setActivityIdString(@NonNull String id){
      setFieldValue(ActivityIdStringFieldNum, 0, id, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }


   @Nullable
   public String getSegmentUuid(){
      return getFieldStringValue(SegmentUuidFieldNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

   public void setSegmentUuid(@NonNull String uuid){
      setFieldValue(SegmentUuidFieldNum, 0, uuid, Fit.SUBFIELD_INDEX_MAIN_FIELD);
   }

}
