/*
 * Sets up process-wide services when the application starts: debug-only StrictMode policies, the
 * Branch instance, the default Realm configuration, RoboGuice field injection and the Parse
 * backend. It then listens to the injected foreground stream. Each emission refreshes the
 * logged-in user's interaction date, and going to the background also clears notifications and the
 * installation badge.
 */
package com.syrenor.spray.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.syrenor.spray.BuildConfig;
import com.syrenor.spray.IsForeground;
import com.syrenor.spray.IsProductionData;
import com.syrenor.spray.api.parse.CloudCode;
import com.syrenor.spray.api.parse.ParseBackend;
import com.syrenor.spray.api.parse.UserParse;
import com.syrenor.spray.realm.migrations.Migration;
import com.google.inject.Inject;
import com.parse.ParseInstallation;

import io.branch.referral.Branch;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import roboguice.RoboGuice;

import rx.Observable;

public class SprayApp extends MultiDexApplication {

	public static boolean allowDbOperationsOnUIThread = false;

	@IsProductionData @Inject
	private Boolean isProductionData;

	@IsForeground
	@Inject
	Observable<Boolean> isForeground;

	@Override
	public void onCreate() {
		RoboGuice.setUseAnnotationDatabases(false);

		if(BuildConfig.DEBUG_MODE){
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());
		}

		if(BuildConfig.DEBUG_MODE) {
			// In debug builds a leaked SQLite or closable object kills the process instead of only
			// being logged.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
		}

        // The StrictMode policies are installed before super.onCreate, so the rest of startup
        // already runs under them.
        super.onCreate();

		//Branch
		if(BuildConfig.DEBUG_MODE){
			Branch.getTestInstance(this);
		}
		else {
			Branch.getInstance(this);
		}

		//realm init
        RealmConfiguration config = new RealmConfiguration.Builder(this)
                .name("default.realm")
                .schemaVersion(8)
                .migration(new Migration())
                .build();
		Realm.setDefaultConfiguration(config);
		// Injection has to run before the next two calls, because both read injected fields that
		// stay null until then.
		RoboGuice.getInjector(this).injectMembers(this);

		ParseBackend.initialize(this, isProductionData);
		setIsForeground();
	}

	private void setIsForeground() {
		isForeground.subscribe(new OnNextSubscriber<Boolean>() {
			@Override
			public void next(Boolean isForeground) {
				if (UserParse.getCurrentUser() != null) {
					CloudCode.updateAppInteractionDate(SprayApp.this);
				}

				// Only a background emission clears all notifications and saves a badge count of 0
				// on the installation, without waiting for the save to finish.
				if (!isForeground) {
					NotificationManager notificationManager = (NotificationManager)
							getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationManager != null) {
						notificationManager.cancelAll();
					}

					ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					installation.put("badge", 0);
					installation.saveInBackground();
				}
			}
		});
	}
}
