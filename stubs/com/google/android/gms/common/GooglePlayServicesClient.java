/* Stand-in for Google Play services' GooglePlayServicesClient: the callback that LocationClient takes. */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	/**
	 * Lacks onDisconnected, which the Play services interface also declares.
	 */
	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);
	}
}
