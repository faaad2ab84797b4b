/*
 * Suspends on the deferred in the shared reference and returns its Boolean; the reference must
 * hold a deferred before invocation.
 */
package ch.dorlavo.uxtest.services

import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref

private class IsApplePrivateRelayAwait(private val aprCompletable: Ref.ObjectRef<CompletableDeferred<Boolean>>) {
  suspend operator fun invoke(): Boolean {
    return aprCompletable.element!!.await()
  }
}
