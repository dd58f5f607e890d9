/*
 * Base for the usage-list fragments: gives them the host activity's dialog, formats milliseconds
 * as hours, minutes and seconds, and checks whether a UsageStats package is installed.
 */
package app.usage

import base.BaseActivity
import android.app.Dialog
import android.app.usage.UsageStats
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import java.util.concurrent.TimeUnit

open class BaseUsageFragment : Fragment() {
	val usageDialog: Dialog?
		get() = (requireActivity() as BaseActivity).dialog

	// Formats a duration in milliseconds as "H h M m S s".
	fun formatDuration(millis: Long): String {
		require(millis >= 0) { "Duration must be greater than zero!" }

		// Each unit is taken from what the larger ones leave, so 3,723,500 ms gives 1 h, 2 m, 3 s,
		// and leftover milliseconds are dropped.
		val hours = TimeUnit.MILLISECONDS.toHours(millis)
		val minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours))
		val seconds = TimeUnit.MILLISECONDS.toSeconds(
			millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes)
		)

		return "$hours h $minutes m $seconds s"
	}

	fun isInstalled(usage: UsageStats): Boolean {
		val pm = requireActivity().packageManager
		return try {
			pm.getApplicationInfo(usage.packageName, 0)
			true
		} catch (e: PackageManager.NameNotFoundException) {
			false
		}
	}
}
