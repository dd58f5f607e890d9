/*
 * Shows today's foreground usage per app as a list. onCreateView inflates the binding first, then
 * onViewCreated calls loadUsageStats. That method queries usage since local midnight inside the
 * BackgroundTasks work block and passes the stats to showUsageList. showUsageList turns each entry
 * into an AppUsageItem with a label, icon, percentage and formatted time, then binds the items to
 * the RecyclerView through a new adapter.
 */
package app.usage

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import utils.AppUsageItem
import utils.BackgroundTasks
import com.whotrackmyphonemhk.R
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import adapters.AppUsageAdapter
import databinding.AppUsageListBinding

class AppUsageFragment : BaseUsageFragment() {
    companion object {
        fun createInstance() = AppUsageFragment()
    }

    private fun loadUsageStats() {
        BackgroundTasks.run(lifecycleScope, { usageDialog!!.show() }, {
            val usageStatsManager = requireActivity().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Usage from midnight today until now
            val cal = Calendar.getInstance()
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0
            // The map is keyed by package name, with one aggregated entry per package over the
            // window; only its values are kept.
            val stats: MutableMap<String?, UsageStats> = usageStatsManager.queryAndAggregateUsageStats(cal.timeInMillis, System.currentTimeMillis())
            val result: MutableList<UsageStats> = ArrayList()
            result.addAll(stats.values)
            result
        }) {
            showUsageList(it)
            usageDialog!!.dismiss()
        }
    }

    private fun showUsageList(usageList: MutableList<UsageStats>) {
        val itemsToDisplay: MutableList<AppUsageItem> = ArrayList()
        // Ascending by foreground time; the list is reversed below so the most used app comes first
        Collections.sort(usageList, Comparator.comparingLong { obj: UsageStats -> obj.totalTimeInForeground })
        // The total includes entries that are later hidden for short use, so the shown percentages
        // can add up to less than 100.
        val totalTime = usageList
            .stream()
            .map { it.totalTimeInForeground }
            .mapToLong { it }
            .sum()
        for (appStats in usageList) {
            try {
                val packageName = appStats.packageName
                var icon: Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.no_image)
                val nameParts = packageName.split(".").toTypedArray()
                // The fallback label is the last dotted segment of the package name, so
                // com.example.notes gives notes; the real label replaces it when the package is
                // installed.
                var appName = nameParts[nameParts.size - 1].trim { it <= ' ' }

                if (isInstalled(appStats)) {
                    // If this lookup fails, NameNotFoundException is caught below and that app is
                    // left out of the list.
                    val applicationInfo = requireActivity().packageManager.getApplicationInfo(packageName, 0)
                    icon = requireActivity().packageManager.getApplicationIcon(applicationInfo)
                    appName = requireActivity().packageManager.getApplicationLabel(applicationInfo).toString()
                }
                // Hiding apps with a second or less of use also means totalTime is above zero
                // whenever the division below runs.
                if (appStats.totalTimeInForeground > 1000L) {
                    val foreground = formatDuration(appStats.totalTimeInForeground)
                    // The share is truncated to a whole number: 30 minutes out of a 2 hour total
                    // gives 1800000 * 100 / 7200000 = 25.
                    val usage = (appStats.totalTimeInForeground * 100 / totalTime).toInt()
                    itemsToDisplay.add(AppUsageItem(icon!!, appName, usage, foreground))
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        itemsToDisplay.reverse()
        adapter = AppUsageAdapter().also {
            it.submitList(itemsToDisplay)
        }

        appUsageListBinding.rvUsageList.let {
            it.layoutManager = LinearLayoutManager(requireActivity())
            it.adapter = adapter
        }
    }

    private lateinit var appUsageListBinding: AppUsageListBinding
    private var adapter: AppUsageAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadUsageStats()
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
