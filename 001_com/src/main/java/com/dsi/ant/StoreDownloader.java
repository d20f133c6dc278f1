package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Static helper class to launch the ANT Radio Service download pages
 *
 */
public class StoreDownloader 
{
   private static void openMarketPage(Context context, String id)
   {
      Intent intent = null;
      intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + id));
      // NEW_TASK lets this start from a non-Activity context such as an application or service
      // context, which Android otherwise rejects with an exception.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }
   
   /**
    * Open the Socket radio service 
    * @param context
    *           Calling context
    */
   public static void getAntRadioService(Context context)
   {
      openMarketPage(context, "com.dsi.ant.service.socket");
   }
   
   /**
    * Open the ANT USB service
    * @param context
    *           Calling context
    */
   public static void getAntUsbService(Context context)
   {
      openMarketPage(context, "com.dsi.ant.usbservice");
   }
}
