package com.dsi.ant.channel;

/**
 * Enum for predefined network IDs.
 */
public enum PredefinedNetwork {

   /** Invalid network. */
   INVALID(-1),

   /**
    * ANT+ Public network.
    */
   PUBLIC(0x00),

   /** ANT+ network, which ANTServiceBinder acquires its ANT+ channels on. */
   ANT_PLUS(0x01),

   /** ANT File System network. */
   ANT_FS(0x02);

   private PredefinedNetwork(int rawValue) {
      this.rawValue = rawValue;
   }

   private final int rawValue;

   /**
    * INVALID uses -1, and the real networks use non-negative numbers.
    */
   int getRawValue() {
      return rawValue;
   }

   private static final PredefinedNetwork[] cachedValues = PredefinedNetwork.values();
}
