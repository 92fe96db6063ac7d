/*
 * Broadcast receiver that starts LocationService through an explicit intent for every broadcast it
 * gets, without looking at the intent's action or extras.
 */
package com.syrenor.spray;

import android.content.Context;
import android.content.Intent;

import com.syrenor.spray.business.location.LocationService;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Starts the LocationService when the broadcast is received.
 */

public class AutostartLocationService extends RoboBroadcastReceiver {

    @Override
    public void handleReceive(Context context, Intent intent) {

        Intent startServiceIntent = new Intent(context, LocationService.class);
        context.startService(startServiceIntent);
    }
}
