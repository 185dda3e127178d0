// Stand-in for the uni-app runtime's promise: the executor runs at once and the first resolve or
// reject settles it.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val settled = CompletableDeferred<T>()

    init {
        try {
            executor({ settled.complete(it) }, { reject(it) })
        } catch (e: Exception) {
            reject(e)
        }
    }

    private fun reject(reason: Any?) {
        settled.completeExceptionally(reason as? Throwable ?: UTSError(reason.toString()))
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = settled
