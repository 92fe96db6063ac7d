package com.syrenor.spray.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * {@link ParsePushBroadcastReceiver} subclass that will be triggered when a GCM message is received
 * and will handle the message if it is a Force Update message. After that point it saves the minimum
 * version in the settings.
 */
public class ForceUpdateReceiver extends ParsePushBroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // The platform creates this receiver itself, so members must be injected here before
        // anything else runs.
        RoboGuice.getOrCreateBaseApplicationInjector((Application) context.getApplicationContext()).injectMembers(this);
        Bundle data = intent.getExtras();
        String json = data.getString("com.parse.Data");
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject jsonData = new JSONObject(json);
                // A payload without "type", or a ForceUpdate without an integer "version", throws
                // and is only logged below.
                String typeMessage = jsonData.getString("type");
                if (typeMessage.equals("ForceUpdate")) {
                    int minVersion = jsonData.getInt("version");
                    Log.i("SPRAY", "ForceUpdate received, minVersion: " + minVersion);

                    // The received version overwrites any stored minimum, whether it is higher or
                    // lower.
                    SettingsManager.getInstance(context).setIntegerSetting("key_spray_min_version", minVersion);
                }
            } catch (JSONException e) {
                Log.e("SPRAY", "GCM message could not be parsed", e);
            }
        }
    }
}
