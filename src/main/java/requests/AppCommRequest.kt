/*
 * Subclasses change the call by overriding method and extras. call builds the authority from the
 * package name, real or simulator, and reads the reply string from the returned Bundle.
 */
package requests

import android.os.Bundle
import core.ObjectFactory
import logging.Logger
import utils.IntentHelper

/**
 * Asks the payment app for its signed-in user's mapping id. The app answers through a content
 * provider of its package with a JSON reply such as {"mappingId": "..."}.
 */
open class AppCommRequest(private val objectFactory: ObjectFactory) {

    protected open val method = "getMappingId"

    protected open fun extras(): Bundle = Bundle()

    /** The payment app's JSON reply, or null when it can't be reached. */
    fun call(): String? = try {
        val authority = IntentHelper.getPhonePePackageName(objectFactory) + AUTHORITY_SUFFIX
        // Any exception, such as an unknown authority or a refused call, ends as null, and so does
        // a null Bundle.
        ObjectFactory.appContext.contentResolver.call(authority, method, null, extras())?.getString(REPLY_KEY)
    } catch (e: Exception) {
        Logger.error(TAG, "app comm failed: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "AppCommRequest"
        const val AUTHORITY_SUFFIX = ".appcomm"
        const val REPLY_KEY = "reply"
    }
}
