// Stand-in for the Play games sample's BaseGameUtils sign-in helper (not served here).
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
	/** The result code with which the games sign-in activity says that sign-in failed. */
	public static final int RESULT_SIGN_IN_FAILED = 10002;

	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String message) {
		if (result.hasResolution()) {
			result.startResolutionForResult(activity, requestCode);
			return true;
		}
		new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int resultCode, int signInFailedId,
			int otherErrorId) {
		int message = resultCode == RESULT_SIGN_IN_FAILED ? signInFailedId : otherErrorId;
		new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
	}
}
