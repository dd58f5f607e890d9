/*
 * Shows this app's per-app usage for three periods in a swipeable pager, but only once usage-stats
 * access has been granted. onCreate inflates the layout and wires the toolbar, the settings button
 * and three radio buttons. onResume checks access each time the screen returns to the front,
 * switches between the usage layout and the permission prompt, and builds the pager the first time
 * access is found. The radio buttons and the pager stay in step: checking a button moves the pager
 * to its page, and selecting a page checks its button.
 */
package com.daltavik.activities

import adapters.UsagePagerAdapter
import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import com.whotrackmyphonemhk.R
import databinding.ActivityAppUsageListBinding
import app.usage.AppUsageFragment
import app.usage.ThisWeekUsageFragment
import app.usage.TwoWeekUsageFragment
import helpers.UsageSettingsHelper

class AppUsageListActivity : BaseActivity() {
    private lateinit var binding: ActivityAppUsageListBinding
    private lateinit var todayUsageFragment: AppUsageFragment
    private lateinit var last7DaysUsageFragment: ThisWeekUsageFragment
    private lateinit var last15DaysUsageFragment: TwoWeekUsageFragment

    /**
     * Asks AppOps for the usage-stats operation under this process's uid and package; the NoThrow
     * variant reports a mode instead of throwing.
     */
    private fun hasUsageAccess(): Boolean {
        val appOps = applicationContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            applicationContext.packageName
        )
        // MODE_DEFAULT leaves the decision to the runtime permission
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            applicationContext.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
        } else {
            // Any explicit mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_ERRORED,
            // counts as no access.
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    private fun showPermissionPrompt() {
        binding.usageLayout.visibility = View.GONE
        binding.permissionLayout.visibility = View.VISIBLE
    }

    private fun showUsageViews() {
        binding.usageLayout.visibility = View.VISIBLE
        binding.permissionLayout.visibility = View.GONE
    }

    private fun handleNavigationClick(view: View) {
        navigateBack()
    }

    /**
     * The user comes back from the system settings screen to this activity, so onResume runs again
     * and rechecks access.
     */
    private fun openUsageSettings(view: View) {
        startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        UsageSettingsHelper.onSettingsOpened()
    }

    /**
     * Unchecked events are ignored, so only a newly checked button moves the pager.
     */
    private fun selectTodayTab(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) binding.viewPager.currentItem = 0
    }

    private fun selectLast7DaysTab(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) binding.viewPager.currentItem = 1
    }

    private fun selectLast15DaysTab(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) binding.viewPager.currentItem = 2
    }

    /**
     * The order of addFragment fixes the page indices: 0 is today, 1 is the last 7 days and 2 is
     * the last 15 days. The tab selectors and onPageSelected both depend on these indices.
     */
    private fun setUpPager() {
        todayUsageFragment = AppUsageFragment.createInstance()
        last7DaysUsageFragment = ThisWeekUsageFragment.create()
        last15DaysUsageFragment = TwoWeekUsageFragment.create()

        val pagerAdapter = UsagePagerAdapter(supportFragmentManager)
        pagerAdapter.addFragment(todayUsageFragment, getString(R.string.today))
        pagerAdapter.addFragment(last7DaysUsageFragment, getString(R.string.last_7_day))
        pagerAdapter.addFragment(last15DaysUsageFragment, getString(R.string.last_15_day))
        // With three pages, a limit of 3 keeps every page's fragment alive while the user swipes
        // between them.
        binding.viewPager.offscreenPageLimit = 3
        binding.viewPager.adapter = pagerAdapter
        binding.viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Index 2, or any other index, falls to the last button. Checking a button fires its
            // listener, which sets currentItem to the page already showing.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> binding.todayRadioButton.isChecked = true
                    1 -> binding.last7DaysRadioButton.isChecked = true
                    else -> binding.last15DaysRadioButton.isChecked = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppUsageListBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbarLayout.toolbar)
        val actionbar = supportActionBar
        actionbar?.setDisplayShowTitleEnabled(false)
        binding.toolbarLayout.toolbar.title = getString(R.string.time_tracker)
        binding.toolbarLayout.toolbar.setNavigationOnClickListener { view: View -> handleNavigationClick(view) }
        binding.openSettingsButton.setOnClickListener { view: View -> openUsageSettings(view) }
        binding.todayRadioButton.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
            selectTodayTab(
                button,
                isChecked
            )
        }
        binding.last7DaysRadioButton.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
            selectLast7DaysTab(
                button,
                isChecked
            )
        }
        binding.last15DaysRadioButton.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
            selectLast15DaysTab(
                button,
                isChecked
            )
        }
    }

    /**
     * This runs both after onCreate and after each return from the usage-access settings screen,
     * so granting access there takes effect without restarting the activity.
     */
    override fun onResume() {
        super.onResume()
        if (hasUsageAccess()) {
            showUsageViews()
            // setUpPager assigns all three fragments together, so checking one of them is enough
            // to build the pager only once.
            if (!::todayUsageFragment.isInitialized) setUpPager()
        } else {
            showPermissionPrompt()
        }
    }
}
