/*
 * Keeps the single ObjectFactory made by the latest init, which every other part fetches through
 * getObjectFactory. It also runs app comm requests on threads of their own.
 */
package core

import android.content.Context
import com.valdano.intent.sdk.api.PhonePeInitException
import requests.AppCommRequest

object SdkManager {
    private var objectFactory: ObjectFactory? = null

    /** Called once by the merchant's app before any PhonePeUserAccount call. */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, baseUrl: String, isSimulator: Boolean = false) {
        // The application context is kept instead of the caller's, so the SDK is not tied to one
        // activity; a second init replaces both the context and the factory.
        ObjectFactory.appContext = context.applicationContext
        objectFactory = ObjectFactory(isSimulator, baseUrl)
    }

    @JvmStatic
    @Throws(PhonePeInitException::class)
    fun getObjectFactory(): ObjectFactory =
        objectFactory ?: throw PhonePeInitException("SdkManager.init has not been called")

    fun isSimulator(objectFactory: ObjectFactory): Boolean = objectFactory.isSimulator

    /** Runs the request off the main thread and hands its reply, or null on failure, to the callback. */
    fun execute(objectFactory: ObjectFactory, request: AppCommRequest, callback: ContinuationCallback) {
        Thread {
            callback.onResult(request.call())
        }.start()
    }
}
