/*
 * Identity on Long, letting mapToLong turn boxed foreground times into a LongStream.
 */
package app.usage

internal object ThisWeekLongBoxer : (Long) -> Long by { l: Long -> l }
