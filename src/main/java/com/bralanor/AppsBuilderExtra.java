/*
 * Starts a location client only when the app's GPS setting is on. The client is built on the given
 * context, stored in the application's static mLocationClient and connected at once, and its
 * connection callback only logs.
 */
package com.bralanor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	/**
	 * Starts location retrieval when the app has GPS on.
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	/**
	 * Creates the shared location client and connects it.
	 */
	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context, connectionHint -> Log.i("AppsBuilderExtra", "location client connected"));
		AppsBuilderApplication.mLocationClient.connect();
	}
}
