/*
 * Stand-in for Google Play services' LocationClient, which is not rebuilt here: connecting always
 * succeeds, and the last location is Android's LocationManager's last known one.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		// The callback runs inside connect with a null hint, while Play services connects
		// asynchronously.
		callbacks.onConnected(null);
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
