/*
 * Passes debug and error messages to Android's Log under the caller's tag.
 */
package logging

import android.util.Log

object Logger {
    fun debug(tag: String, message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}
