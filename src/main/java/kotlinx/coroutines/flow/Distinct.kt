/*
 * Emits a source value only when areEquivalent says its key differs from the key of the last
 * emitted value, so the first value always passes.
 */
package kotlinx.coroutines.flow

private object Uninitialized

internal class DistinctFlowImpl<T>(
    private val source: Flow<T>,
    @JvmField val keySelector: (T) -> Any?,
    @JvmField val areEquivalent: (old: Any?, new: Any?) -> Boolean,
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        // The sentinel lets a null first key still count as not yet seen.
        var previousKey: Any? = Uninitialized

        source.collect { value ->
            val key = keySelector(value)

            if (previousKey === Uninitialized || !areEquivalent(previousKey, key)) {
                previousKey = key
                collector.emit(value)
            }
        }
    }
}
