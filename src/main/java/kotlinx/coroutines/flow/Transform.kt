package kotlinx.coroutines.flow

/**
 * A cold [Flow] that emits the non-null items emitted by the source flow.
 */
internal fun <T : Any> filterNotNull(
    source: Flow<T?>,
): Flow<T> {
    return object : Flow<T> {
        override suspend fun collect(collector: FlowCollector<T>) {
            // Nulls are dropped each time this flow is collected.
            source.collect { value ->
                if (value != null) collector.emit(value)
            }
        }
    }
}
