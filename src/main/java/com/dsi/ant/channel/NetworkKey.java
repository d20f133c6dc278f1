/*
 * Wraps an ANT network key's bytes, cloning them on construction and on every read so callers
 * never share the stored array. Equality and hashing use the key's byte contents. For parceling,
 * the bytes sit in a nested BundleData parcelable. writeToParcel stores that holder in a Bundle
 * under a fixed string id, and the private Parcel constructor, reached through CREATOR, reads the
 * Bundle back and takes the holder by the same id.
 */
package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.message.MessageUtils;

import java.util.Arrays;

/**
 * Represents an ANT Network Key.
 */
public class NetworkKey implements Parcelable
{
   
   /**
    * Constructor for the given Network Key.
    * @param networkKey  The network key. Must be non-null.
    */
   public NetworkKey(byte[] networkKey)
   {
      // A null key is rejected, so a key built here always holds bytes; cloning means later
      // changes to the caller's array do not alter this key.
      if(networkKey != null)
         bundleData.networkKey = networkKey.clone();
      else
      {
         throw new IllegalArgumentException(
               "Received null network key.");
      }
   }

   /**
    * Returns a copy of the raw bytes of this network key.
    */
   public byte[] getRawNetworkKey()
   {
      // Returning a clone keeps the stored bytes unchanged by whatever the caller does with the
      // result.
      return bundleData.networkKey.clone();
   }
   
   @Override
   public int hashCode()
   {
      // Hash is computed from the array contents, matching equals, so keys with equal bytes land
      // in the same hash bucket.
      return Arrays.hashCode(bundleData.networkKey);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object someObject)
   {
      if(this == someObject)
            return true;
      if(someObject == null)
            return false;
      if(!(someObject instanceof NetworkKey))
         return false;
        
      // Compares contents, not references; keys built from two separate arrays both holding {1, 2}
      // are equal.
      if(!Arrays.equals(((NetworkKey)someObject).getRawNetworkKey(), 
            getRawNetworkKey()))
         return false;
      
      return true;
   }

   /**
    * Returns the string representation of this Network key.
    */
   @Override
   public String toString()
   {
      return "Network Key: " + MessageUtils.getHexString(bundleData.networkKey);
   }
   
   /**
    * Initialised here so the public constructor can fill it in; the Parcel constructor replaces it
    * with the holder read from the Bundle.
    */
   private BundleData bundleData = new BundleData();
   
   /**
    * Holder for the key bytes so they can be parceled inside a bundle.
    */
   private static final class BundleData implements Parcelable
   {
      public byte[] networkKey = null;
      
      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
         // Leading int is read and discarded by readFromParcel, so writer and reader must keep
         // this order.
         dest.writeInt(1);
         dest.writeByteArray(this.networkKey);
      }

      public static final Parcelable.Creator<BundleData> CREATOR
                        = new Parcelable.Creator<BundleData>()
      {
         public BundleData readFromParcel(Parcel in)
         {
            // Skip the version written by writeToParcel
            in.readInt();
            BundleData bundleData = new BundleData();
            // Reads the length-prefixed array that writeByteArray produced.
            bundleData.networkKey = in.createByteArray();
            return bundleData;
         }
         
         public BundleData[] newBundleDataArray(int size) {
            return new BundleData[size];
         }

         @Override
         public BundleData[] newArray(int size) {
            return newBundleDataArray(size);
         }

         @Override
         public BundleData createFromParcel(Parcel in) {
            return readFromParcel(in);
         }
      };
   }
   
   private static final String BUNDLE_ID_NETWORK_KEY = 
      "com.dsi.ant.channel.networkkey.bundledata";
   
   private NetworkKey(Parcel in) {
      // Reads the Bundle with BundleData's class loader so the nested parcelable can be rebuilt,
      // then looks it up by the id used in writeToParcel.
      bundleData = 
         in.readBundle(BundleData.class.getClassLoader()).
            <BundleData> getParcelable(NetworkKey.BUNDLE_ID_NETWORK_KEY);
   }

   @Override
   public int describeContents() {
      return 0;
   }
   
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      Bundle bundle = new Bundle();
      bundle.putParcelable(NetworkKey.BUNDLE_ID_NETWORK_KEY, bundleData);
      dest.writeBundle(bundle);
   }
 
   public static final Parcelable.Creator<NetworkKey> CREATOR = 
      new Parcelable.Creator<NetworkKey>()
   {
      public NetworkKey readFromParcel(Parcel in) {
         return new NetworkKey(in);
      }
      
      public NetworkKey[] newNetworkKeyArray(int size) {
         return new NetworkKey[size];
      }

      @Override
      public NetworkKey[] newArray(int size) {
         return newNetworkKeyArray(size);
      }

      @Override
      public NetworkKey createFromParcel(Parcel in) {
         return readFromParcel(in);
      }
   };
}
