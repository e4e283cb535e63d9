/*
 * Starts MyService again each time a broadcast with the action "service.destroy" arrives; any
 * other action does nothing.
 */
package com.miretec.longplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (  intent.getAction().equals("service.destroy")){


      System.out.println("我收到广播通知啦！！！！！！！！！！！");


      // An explicit intent names MyService directly, so no intent filter is needed to reach it.
      Intent service = new Intent(context, MyService.class);
      context.startService(service);


      System.out.println("我收到广播通知啦！！！！！！！！！！！");


    }

  }
}
