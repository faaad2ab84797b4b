package ch.dorlavo.uxtest.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the given suspend block as the body of a coroutine in the receiver scope.
 */
private suspend fun CoroutineScope.executeSuspending(op: suspend () -> Unit) {
    // The block runs directly in the calling coroutine, so its suspensions and exceptions pass to
    // the caller.
    op()
}
