/*
 * Starts the app's service whenever a broadcast arrives, then logs that broadcast's action. The
 * receiver doesn't check the action, so any broadcast routed to it has the same effect.
 */
package com.jalvanix.contactito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverBoot extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Log.d("ServiceUpdate", "====================================");
        Log.d("ServiceUpdate", "Iniciando servicios...");
        Log.d("ServiceUpdate", "====================================");
        Intent serviceIntent = new Intent();
        // The implicit action is pinned to this app's package, which newer Android versions
        // require before startService accepts an implicit intent.
        serviceIntent.setAction("com.jalvanix.contactito.Service");
        serviceIntent.setPackage(context.getPackageName());
        context.startService(serviceIntent);
        Log.d("ServiceUpdate", "====================================");
        Log.d("ServiceUpdate", "Servicios iniciados.");
        Log.d("ServiceUpdate", "====================================");
        Log.d("ServiceUpdate", "Action=" + intent.getAction());

    }
}
