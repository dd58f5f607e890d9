/*
 * Drives the usage list screen under Robolectric. Each test sets the usage-access app-op, feeds
 * usage records to the UsageStatsManager shadow, starts the activity as its launcher would and
 * reads rows back from a page's AppUsageAdapter. Since pages load in the background, rows()
 * alternates real sleeps with main-looper idling until the list arrives. The tests cover the
 * permission pane, radio-pager sync, filtering, order and rounding of today's rows, one-time
 * loading of the longer pages, duration text and the back button.
 */
package com.daltavik.activities

import adapters.AppUsageAdapter
import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.usage.AppUsageFragment
import app.usage.ThisWeekUsageFragment
import app.usage.TwoWeekUsageFragment
import com.whotrackmyphonemhk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import utils.AppUsageItem
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppUsageListActivityTest {
	private val app = RuntimeEnvironment.getApplication()
	private val now = System.currentTimeMillis()

	/**
	 * Sets the app-op for this app's uid and package; the screen reads it on start and again on
	 * each resume.
	 */
	private fun setUsageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
		.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

	/**
	 * Both stamps equal at, so each record sits at one instant when the screen filters by time
	 * range.
	 */
	private fun addUsage(packageName: String, foregroundMillis: Long, at: Long = now) =
		shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
			UsageStatsManager.INTERVAL_BEST,
			UsageStatsBuilder.newBuilder().setPackageName(packageName).setTotalTimeInForeground(foregroundMillis)
				.setFirstTimeStamp(at).setLastTimeStamp(at).build()
		)

	private fun start(): ActivityController<AppUsageListActivity> {
		val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(app, AppUsageListActivity::class.java)
		return Robolectric.buildActivity(AppUsageListActivity::class.java, launch).setup()
	}

	private fun midnightToday() = Calendar.getInstance().apply {
		set(Calendar.HOUR_OF_DAY, 0)
		set(Calendar.MINUTE, 0)
		set(Calendar.SECOND, 0)
		set(Calendar.MILLISECOND, 0)
	}

	private fun AppUsageListActivity.select(radioButton: Int) = requireViewById<RadioButton>(radioButton).performClick()

	private fun Fragment.adapter() = (requireView() as RecyclerView).adapter as AppUsageAdapter?

	/** Waits, in a bounded loop, for the page's background load to come back to the main thread. */
	private inline fun <reified T : Fragment> AppUsageListActivity.rows(): List<AppUsageItem> {
		val page = supportFragmentManager.fragments.filterIsInstance<T>().single()
		// At most 200 rounds of 10 ms, about 2 s in all: the sleep gives background work real
		// time, and idle() runs what that work posted to the main thread.
		repeat(200) {
			// The first non-null adapter ends the wait, so this relies on the page setting its
			// adapter only together with its loaded list.
			page.adapter()?.let { return it.currentList }
			Thread.sleep(10)
			shadowOf(Looper.getMainLooper()).idle()
		}
		fail("${T::class.simpleName} did not load")
		return emptyList()
	}

	@Test
	fun asksForUsageAccessUntilGrantedThenBuildsPagerOnce() {
		setUsageAccess(AppOpsManager.MODE_IGNORED)
		val controller = start()
		val activity = controller.get()
		assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.permission_layout).visibility)
		assertEquals(View.GONE, activity.requireViewById<View>(R.id.usage_layout).visibility)
		activity.requireViewById<View>(R.id.open_settings_button).performClick()
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
		assertEquals("Usage access settings opened", ShadowLog.getLogsForTag("UsageSettingsHelper").last().msg)
		val pager = activity.requireViewById<ViewPager>(R.id.view_pager)
		assertNull(pager.adapter)

		setUsageAccess(AppOpsManager.MODE_ALLOWED)
		// Pausing and resuming, as on the return from settings, makes the screen check access
		// again.
		controller.pause().resume()
		assertEquals(View.GONE, activity.requireViewById<View>(R.id.permission_layout).visibility)
		assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.usage_layout).visibility)
		val adapter = pager.adapter!!
		// The same adapter after another resume shows the pager is built once, not on every
		// resume.
		controller.pause().resume()
		assertSame(adapter, pager.adapter)
	}

	@Test
	fun defaultUsageModeFallsBackToThePermission() {
		// Default mode defers to the PACKAGE_USAGE_STATS permission, which is refused at first and
		// granted before the next resume.
		setUsageAccess(AppOpsManager.MODE_DEFAULT)
		val controller = start()
		assertEquals(View.VISIBLE, controller.get().requireViewById<View>(R.id.permission_layout).visibility)
		shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS)
		controller.pause().resume()
		assertEquals(View.VISIBLE, controller.get().requireViewById<View>(R.id.usage_layout).visibility)
	}

	@Test
	fun radioButtonsAndPagerFollowEachOther() {
		// No app-op is set here, so this relies on the starting state allowing access; a null
		// adapter would fail the cast below.
		val activity = start().get()
		val pager = activity.requireViewById<ViewPager>(R.id.view_pager)
		val pages = pager.adapter as FragmentPagerAdapter
		assertEquals(listOf("Today", "Last 7 days", "Last 15 days"), (0..2).map { pages.getPageTitle(it).toString() })
		assertTrue(pages.getItem(0) is AppUsageFragment && pages.getItem(1) is ThisWeekUsageFragment && pages.getItem(2) is TwoWeekUsageFragment)

		activity.select(R.id.last_15_days_radio_button)
		assertEquals(2, pager.currentItem)
		activity.select(R.id.last_7_days_radio_button)
		assertEquals(1, pager.currentItem)
		pager.currentItem = 0
		assertTrue(activity.requireViewById<RadioButton>(R.id.today_radio_button).isChecked)
		pager.currentItem = 2
		assertTrue(activity.requireViewById<RadioButton>(R.id.last_15_days_radio_button).isChecked)
	}

	@Test
	fun todayListsAppsOverOneSecondMostUsedFirst() {
		// Today starts at local midnight, so the record a millisecond before it must be left out
		// of both the rows and the total.
		val midnight = midnightToday().timeInMillis
		shadowOf(app.packageManager).installPackage(PackageInfo().apply {
			packageName = "com.example.mail"
			applicationInfo = ApplicationInfo().apply {
				packageName = "com.example.mail"
				nonLocalizedLabel = "Mail"
			}
		})
		addUsage("com.example.mail", 90_000)
		addUsage("org.sample.notes", 269_000)
		addUsage("org.sample.tiny", 1_000)
		addUsage("org.sample.yesterday", 500_000, at = midnight - 1)

		val activity = start().get()
		val rows = activity.rows<AppUsageFragment>()
		// Only the installed package shows its label; the others show the text after the package's
		// last dot. Rows are ordered by time, most first, and tiny, at exactly 1 000 ms, is
		// dropped.
		assertEquals(listOf("notes", "Mail"), rows.map { it.name })
		// The hidden 1 s app still counts in the total of 360 s; percents are rounded down.
		assertEquals(listOf(74, 25), rows.map { it.percent })
		assertEquals(listOf("0 h 4 m 29 s", "0 h 1 m 30 s"), rows.map { it.duration })
		// The package that is not installed falls back to no_image, while the installed app gets
		// another icon.
		assertEquals(R.drawable.no_image, shadowOf(rows[0].icon).createdFromResId)
		assertNotEquals(R.drawable.no_image, shadowOf(rows[1].icon).createdFromResId)
		// The activity's dialog was the last one shown, and it is closed once the list has loaded.
		assertSame(activity.dialog, ShadowDialog.getLatestDialog())
		assertTrue(!activity.dialog!!.isShowing)

		val list = activity.supportFragmentManager.fragments.filterIsInstance<AppUsageFragment>().single().requireView() as RecyclerView
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
		list.layout(0, 0, 480, 800)
		assertEquals("notes", list.getChildAt(0).requireViewById<TextView>(R.id.app_name).text.toString())
		assertEquals("74%", list.getChildAt(0).requireViewById<TextView>(R.id.usage_percent).text.toString())
	}

	/** The page loads nothing until it is shown, then once: showing it again keeps its list. */
	private inline fun <reified T : Fragment> namesLoadedOnceWhenShown(radioButton: Int): List<String> {
		val activity = start().get()
		// Found before it is shown, so the page must already be added while Today is current.
		val page = activity.supportFragmentManager.fragments.filterIsInstance<T>().single()
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(page.adapter())
		activity.select(radioButton)
		val names = activity.rows<T>().map { it.name }
		val loaded = page.adapter()
		activity.select(R.id.today_radio_button)
		activity.select(radioButton)
		// After going to Today and back, the page keeps the adapter it loaded, with no second
		// load.
		assertSame(loaded, page.adapter())
		return names
	}

	@Test
	fun lastSevenDaysLoadsOnceFromStartOfWeekWhenShown() {
		// Steps local midnight back one day at a time to the locale's first day of the week,
		// taking no step when today already is that day.
		val weekStart = midnightToday().apply {
			while (get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) add(Calendar.DAY_OF_MONTH, -1)
		}.timeInMillis
		addUsage("org.sample.week", 5_000, at = weekStart)
		addUsage("org.sample.lastweek", 5_000, at = weekStart - 1)
		// The record exactly at week start counts and the one a millisecond earlier does not, so
		// this page starts at the week's start rather than 7 days back.
		assertEquals(listOf("week"), namesLoadedOnceWhenShown<ThisWeekUsageFragment>(R.id.last_7_days_radio_button))
	}

	@Test
	fun lastFifteenDaysLoadsOnceForFourteenDaysWhenShown() {
		// Five minutes on either side of 14 days ago puts one record inside and one outside the
		// window, with slack for the screen reading its own clock a little after now.
		addUsage("org.sample.fortnight", 5_000, at = now - TimeUnit.DAYS.toMillis(14) + TimeUnit.MINUTES.toMillis(5))
		addUsage("org.sample.older", 5_000, at = now - TimeUnit.DAYS.toMillis(14) - TimeUnit.MINUTES.toMillis(5))
		assertEquals(listOf("fortnight"), namesLoadedOnceWhenShown<TwoWeekUsageFragment>(R.id.last_15_days_radio_button))
	}

	@Test
	fun formatDurationCarriesUnitsAndRefusesNegative() {
		val fragment = AppUsageFragment.createInstance()
		assertEquals("0 h 0 m 0 s", fragment.formatDuration(0))
		assertEquals("1 h 2 m 3 s", fragment.formatDuration(3_723_000))
		// 90 059 999 ms loses its 999 ms and becomes 90 059 s, which is 25 h 0 m 59 s:
		// milliseconds truncate and hours do not wrap at 24.
		assertEquals("25 h 0 m 59 s", fragment.formatDuration(90_059_999))
		assertThrows(IllegalArgumentException::class.java) { fragment.formatDuration(-1) }
	}

	@Test
	fun navigationButtonClosesScreen() {
		val activity = start().get()
		// The first ImageButton child is the navigation icon; the share button is a plain Button
		// and never matches.
		val toolbar = activity.requireViewById<Toolbar>(R.id.toolbar_layout)
		(0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
		assertTrue(activity.isFinishing)
	}
}
