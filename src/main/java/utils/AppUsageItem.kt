package utils

import android.graphics.drawable.Drawable

/**
 * One row of a usage list: the app's icon and name, its percent of the total and its time.
 */
data class AppUsageItem(val icon: Drawable, val name: String, val percent: Int, val duration: String)
