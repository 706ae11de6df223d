package net.torlabex.bridge.flight

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until call fires its callback. A callback arriving after cancellation or after the
 * first resume is ignored.
 */
suspend fun adapterCallResult(call: ((String?) -> Unit) -> Unit): String = suspendCancellableCoroutine { cancellableContinuation ->
    call { err ->
        if (cancellableContinuation.isActive) {
            // A null error is reported as the success marker CALL_OK
            cancellableContinuation.resume(err ?: FlightEngine.CALL_OK)
        }
    }
}
