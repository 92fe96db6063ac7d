/*
 * Broadcast receiver that recomputes network availability on each broadcast and pushes it into an
 * injected BehaviorSubject, logging each change.
 */
package com.syrenor.spray;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

import rx.subjects.BehaviorSubject;

public class ConnectivityReceiver extends RoboBroadcastReceiver {

    @Inject
    @IsNetworkAvailable
    private BehaviorSubject<Boolean> isNetworkAvailable;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Either network type is enough on its own; a null NetworkInfo for a type counts as
        // unavailable.
        return (networkInfo != null && networkInfo.isAvailable()) || (mobile != null && mobile.isAvailable());
    }

    @Override
    public void handleReceive(Context context, Intent intent) {

        // Check out connectivity
        boolean newValue = isNetworkAvailable(context);
        // Emits only when the new value differs from the subject's current one, so repeated
        // broadcasts with an unchanged state cause no duplicate emission or log line.
        if (isNetworkAvailable.getValue() != newValue) {
            isNetworkAvailable.onNext(newValue);
            if (newValue) {
                Log.i("SPRAY", "Network available");
            } else {
                Log.i("SPRAY", "Network NOT available");
            }
        }
    }
}
