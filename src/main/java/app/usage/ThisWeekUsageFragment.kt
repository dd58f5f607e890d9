/*
 * Shows the apps used since the start of the current week, ranked by foreground time. On first
 * visibility, loadUsageStats shows the activity's dialog, queries UsageStatsManager, then hands
 * the records to populateList. populateList builds AppUsageItem rows and attaches an
 * AppUsageAdapter to the RecyclerView. onCreateView must have run before populateList, which
 * writes to the lateinit binding.
 */
package app.usage

import adapters.AppUsageAdapter
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.whotrackmyphonemhk.R
import databinding.AppUsageListBinding
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import utils.AppUsageItem
import utils.BackgroundTasks

class ThisWeekUsageFragment : BaseUsageFragment() {
	/**
	 * Stays null until populateList has run, so it also marks whether the list was loaded.
	 */
	private var adapter: AppUsageAdapter? = null
	private lateinit var appUsageListBinding: AppUsageListBinding

	// Factory for new instances
	companion object ThisWeekFactory {
		fun create(): ThisWeekUsageFragment = ThisWeekUsageFragment()
	}

	private fun loadUsageStats() {
		BackgroundTasks.run(lifecycleScope, {
			// Show dialog before starting background work
			usageDialog!!.show()
		}, {
			val usageStatsManager = requireActivity().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

			// Start of the current week
			val calendar: Calendar = Calendar.getInstance()
			// Sets midnight today, then moves to the locale's first weekday within the same week,
			// so a Wednesday becomes Sunday 00:00 where weeks start on Sunday.
			calendar.set(Calendar.HOUR_OF_DAY, 0)
			calendar.set(Calendar.MINUTE, 0)
			calendar.set(Calendar.SECOND, 0)
			calendar.set(Calendar.MILLISECOND, 0)
			calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)

			// The map is keyed by package name, and its values are copied into a mutable list
			// because populateList sorts it in place.
			val usageStats = usageStatsManager.queryAndAggregateUsageStats(calendar.timeInMillis, System.currentTimeMillis())
			val resultList = mutableListOf<UsageStats>()
			resultList.addAll(usageStats.values)

			resultList
		}, { usageList ->
			populateList(usageList)

			// Dismiss dialog after work done
			usageDialog!!.dismiss()
		})
	}

	private fun populateList(usageList: MutableList<UsageStats>) {
		val usageItems: MutableList<AppUsageItem?> = ArrayList()
		// Sorted ascending by foreground time, and the reverse below shows the longest first.
		Collections.sort(usageList, Comparator.comparingLong(UsageStats::getTotalTimeInForeground))

		val totalTimeInAppsUsed = usageList.stream()
			.map(ThisWeekForegroundTimeMapper)
			.mapToLong(ThisWeekLongBoxer)
			.sum()

		for (usage in usageList) {
			try {
				val itemName = usage.packageName
				var itemImage = ContextCompat.getDrawable(requireContext(), R.drawable.no_image)

				// The fallback title is the last dot-separated part of the package name, so
				// a.b.mail gives mail. Installed apps get their real label and icon instead.
				val tempWords = itemName.split(".").toTypedArray()
				var truncatedTitle = tempWords[tempWords.size - 1].trim { it <= ' ' }

				if (isInstalled(usage)) {
					val item =
						requireActivity().packageManager.getApplicationInfo(itemName, 0)
					itemImage = requireActivity().packageManager.getApplicationIcon(item)
					truncatedTitle = requireActivity().packageManager.getApplicationLabel(item).toString()
				}

				// Records of one second or less get no row. Any record reaching here makes the
				// total exceed 1000, so the divisor is never zero. 1,500 of 10,000 ms gives 15,
				// truncated.
				if (usage.totalTimeInForeground > 1000) {
					// Creates the human-readable duration format.
					val totalTimeInApp = formatDuration(usage.totalTimeInForeground)

					// Calculates the usage percentage for this app.
					val percentOfTotal =
						(usage.totalTimeInForeground * 100 / totalTimeInAppsUsed).toInt()

					usageItems.add(
						AppUsageItem(
							itemImage!!, truncatedTitle,
							percentOfTotal, totalTimeInApp
						)
					)
				}
			} catch (e: PackageManager.NameNotFoundException) {
				// A failed lookup drops only that record.
				e.printStackTrace()
			}
		}

		Collections.reverse(usageItems)
		adapter = AppUsageAdapter()
		adapter!!.submitList(usageItems)

		appUsageListBinding.rvUsageList.layoutManager = LinearLayoutManager(
			requireActivity()
		)
		appUsageListBinding.rvUsageList.adapter = adapter
	}

	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		// Load usage stats when the fragment becomes visible to the user
		if (isVisibleToUser && adapter == null) {
			loadUsageStats()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		appUsageListBinding = AppUsageListBinding.inflate(inflater, container, false)
		return appUsageListBinding.root
	}
}
