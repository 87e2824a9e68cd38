/*
 * Wraps one suspended caller; a continuation can be resumed only once, so each callback serves a
 * single reply.
 */
package core

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Resumes the suspended caller with an app comm reply. */
class ContinuationCallback(private val continuation: Continuation<String?>) {
    fun onResult(reply: String?) {
        continuation.resume(reply)
    }
}
