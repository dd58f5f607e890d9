/*
 * Logs at info level, under one tag, that usage settings were opened or a location was shared.
 */
package helpers

import android.util.Log

object UsageSettingsHelper {
	private const val TAG = "UsageSettingsHelper"

	fun onSettingsOpened() {
		Log.i(TAG, "Usage access settings opened")
	}

	fun onLocationShared() {
		Log.i(TAG, "Location shared")
	}
}
