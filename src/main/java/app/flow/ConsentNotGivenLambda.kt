/*
 * Records a SDK_MERCHANT_CALLBACK_SENT tracking event tagged with the callback name, then tells
 * the account's userAccountProvider that consent was not given.
 */
package app.flow

import core.EventTracker
import core.SdkManager
import logging.Logger
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class ConsentNotGivenLambda(
    val account: PhonePeUserAccount
) {
    suspend fun invoke() {
        val attributes = mutableMapOf("merchantCallbackName" to "ON_CONSENT_NOT_GIVEN")
        try {
            val tracker = SdkManager.getObjectFactory().getObject(EventTracker::class.java)
            val event = tracker.createEvent("SDK_MERCHANT_CALLBACK_SENT")
            for ((k, v) in attributes) {
                event.putAttribute(k, v)
            }
            tracker.sendEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
        account.userAccountProvider.onConsentNotGiven()
    }
}
