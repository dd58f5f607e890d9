/*
 * Reads a UsageStats record's foreground time, for use in stream map calls.
 */
package app.usage

import android.app.usage.UsageStats

internal object ThisWeekForegroundTimeMapper : (UsageStats) -> Long by { usageStats: UsageStats -> usageStats.totalTimeInForeground }
