// Stand-in for Google Play services' ConnectionResult (sign-in service, not served here):
// a failed connection's error code and the Intent that resolves it, if any.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
	private final int errorCode;
	private final Intent resolution;

	/**
	 * The resolution here is a plain Intent, not the PendingIntent the library uses.
	 */
	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(resolution, requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
