package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

/**
 * Static helper class to check if device supports ANT
 * 
 * This helper is just to provide a quick-n-dirty if ANT is supported If you
 * need more information about different versions of ANT Radio Service use
 *  {@link com.dsi.ant.AntService} instead
 * 
 */
public class AntSupportChecker
{
   private AntSupportChecker() {}

   /**
    * Queries the services answering the ANT service info intent, including their meta data.
    */
   private static List<ResolveInfo> queryAntServices(Context context)
   {
      PackageManager pm = context.getPackageManager();
      Intent serviceIntent = new Intent("com.dsi.ant.intent.request.SERVICE_INFO");
      return pm.queryIntentServices(serviceIntent, PackageManager.GET_META_DATA);
   }
   
   /**
    * Throws rather than returning false when the ServiceInfo or its meta data is missing, so
    * callers can skip that entry. A "remote" adapter type counts only if ANT_HardwareType contains
    * "built-in". Any other non-null adapter type counts as an adapter. A missing adapter type
    * counts as none.
    */
   private static boolean hasAdapter(ServiceInfo serviceInfo)
      throws IllegalArgumentException
   {
      if (null == serviceInfo)
         throw new IllegalArgumentException("No meta data");
      
      Bundle metaData = serviceInfo.metaData;
      if (null == metaData)
         throw new IllegalArgumentException("No meta data");
      
      String adapterType = metaData.getString("ANT_AdapterType");
      if (null != adapterType)
      {
         if (adapterType.equals("remote"))
         {
            // odd case, if it is specified as having a remote adapter, 
            // check the hardware type is "built-in". 
            String hardwareType = metaData.getString("ANT_HardwareType");
            if (null != hardwareType) 
            {
               // Matched with contains, not equals, so a hardware type that also carries other
               // text still counts as built-in.
               if (hardwareType.contains 
                      ("built-in"))
               {
                  return true;
               }
            }
            // not built-in - doesn't have an adapter!
            return false;
         } 
         else
         {
		    return true;
         }
      }
      return false;
   }
   
   /**
    * See if ANT is installed or not
    * 
    * @param context
    *           Calling context
    * @return true if added-on ANT  or ANT hardware is considered present
    */
   public static boolean hasAntFeature(Context context)
   {
      boolean antSupported;
      
      // check if out system Ant library is installed, 
      // but only do IPC after this if there are no libraries. 
      PackageManager pm = context.getPackageManager();
      List<String> systemSharedLibraryNames = 
            Arrays.asList(pm.getSystemSharedLibraryNames());
      antSupported = systemSharedLibraryNames.contains
         ("com.dsi.ant.antradio_library");
      
      if (!antSupported)
      {
         // An empty service list leaves antSupported false.
         List<ResolveInfo> antServices = queryAntServices(context);
         // if we didn't find the library, check if any of the inter-process 
         // communication supporting service connections have adapters
         for (ResolveInfo antInfo : antServices) 
         {
            // A service without meta data is skipped; it does not end the search or change the
            // result.
            try
            {
               if (hasAdapter(antInfo.serviceInfo))
               {
                  antSupported = true;
                  break;
               }
            }
            catch (IllegalArgumentException e)
            {
               // try the next info in the list
            }
         }
      }
      return antSupported;
   }
   
   /**
    * See if ANT add-on is installed or not. Does not check ANT hardware presence.
    * 
    * @param context
    *           Calling context
    * @return true if added-on ANT ant adapter is found
    */
   public static boolean hasAntAddOn(Context context)
   {
      // True as soon as one service reports no adapter by hasAdapter's rules, e.g. "remote"
      // without a built-in hardware type, or no adapter type at all. Services without meta data
      // are skipped. No services gives false.
      List<ResolveInfo> antServices = queryAntServices(context);
      // look for a service connection that does not report a built-in adapter
      for (ResolveInfo antInfo : antServices) 
      {
         try
         {
            if (!hasAdapter(antInfo.serviceInfo))
            {
               return true;
            }
         }
         catch (IllegalArgumentException e)
         {
            // try the next info in the list
         }
      }

      return false;
   }
}
