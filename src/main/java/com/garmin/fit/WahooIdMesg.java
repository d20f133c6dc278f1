package com.garmin.fit;

public class WahooIdMesg extends Mesg {
   public static final int DeviceIdFieldNum = 0;
   public static final int WorkoutIdFieldNum = 1;
   public static final int StdWorkoutTypeFieldNum = 2;

   protected static final Mesg wahooIdMesg;

   static {
      // The message number given here must match the one passed to Factory.createMesg in the
      // no-argument constructor.
      wahooIdMesg = new Mesg("WahooIdMesg", 65281);

      // Each field is added under its FieldNum constant, which the getters and setters also use.
      wahooIdMesg.addField(new Field("device_id", DeviceIdFieldNum, 7, 1.0, 0.0, "", false, Profile.Type.STRING));

      wahooIdMesg.addField(new Field("workout_id", WorkoutIdFieldNum, 134, 1.0, 0.0, "", false, Profile.Type.UINT32));

      wahooIdMesg.addField(new Field("std_workout_type", StdWorkoutTypeFieldNum, 132, 1.0, 0.0, "", false, Profile.Type.UINT16));
   }

   public WahooIdMesg() {
      super(Factory.createMesg(65281));
   }

   /**
    * Wraps an already decoded Mesg, such as one read from a file, as this type.
    */
   public WahooIdMesg(Mesg mesg) {
      super(mesg);
   }


   ///////////////////////////////////////////////////////////////////////////
   // Getters and Setters For Fields
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Get DeviceId field
    *
    * @return String
    */
   public String getDeviceId() {
      return getFieldStringValue(DeviceIdFieldNum);
   }

   /**
    * Set DeviceId field
    *
    * @param deviceId
    */
   public void setDeviceId(String deviceId) {
      setFieldValue(DeviceIdFieldNum, deviceId);
   }

   /**
    * Get WorkoutId field
    *
    * @return Integer
    */
   public Integer getWorkoutId() {
      return getFieldIntegerValue(WorkoutIdFieldNum);
   }

   /**
    * Set WorkoutId field
    *
    * @param workoutId
    */
   public void setWorkoutId(int workoutId) {
      setFieldValue(WorkoutIdFieldNum, workoutId);
   }

   /**
    * Get StdWorkoutType field
    *
    * @return Integer
    */
   public Integer getStdWorkoutType() {
      return getFieldIntegerValue(StdWorkoutTypeFieldNum);
   }

   /**
    * Set StdWorkoutType field
    *
    * @param stdWorkoutType
    */
   public void setStdWorkoutType(int stdWorkoutType) {
      setFieldValue(StdWorkoutTypeFieldNum, stdWorkoutType);
   }

}
