/*
 * Runs blocking work on an IO thread between two callbacks, inside a coroutine bound to the
 * caller's scope.
 */
package utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BackgroundTasks {
	/**
	 * Runs before on the scope's thread, work on the IO dispatcher, then after with work's result
	 * back on the scope's thread.
	 */
	fun <T> run(scope: CoroutineScope, before: () -> Unit, work: () -> T, after: (T) -> Unit) {
		scope.launch {
			before()
			// If the scope is cancelled meanwhile, withContext throws on return and after never
			// runs.
			val result = withContext(Dispatchers.IO) { work() }
			after(result)
		}
	}
}
