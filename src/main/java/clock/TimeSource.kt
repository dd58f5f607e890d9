/*
 * A single instance, made when the companion loads, reads System.currentTimeMillis afresh at each
 * now().
 */
package clock

/**
 * The clock that time-based rules read, in milliseconds.
 */
class TimeSource private constructor() {
	fun now(): Long = System.currentTimeMillis()

	companion object {
		private val instance = TimeSource()

		@JvmStatic
		fun getInstance(): TimeSource = instance
	}
}
