/*
 * Fetches the user's saved instruments and reports the outcome. It reads the user mapping id,
 * sends a start event, then calls the instruments API; a null response reports API_TIME_OUT,
 * otherwise the body is parsed into ApiResponse and handleApiResponse yields a status, which a
 * final event carries.
 */
package app.flow

import core.EventTracker
import core.SdkManager
import logging.Logger
import models.AttributeMap
import instruments.ApiResponse
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode

class SavedInstrumentsLambda(
    val account: PhonePeUserAccount
) {
    suspend fun invoke() {
        val userMappingId = account.getUserMappingId()
        // A null or blank id ends the flow early with APP_COMM_FAILED, and neither the start nor
        // the result event is sent.
        if (userMappingId.isNullOrBlank()) {
            account.sendInstrumentsReadyCallback(InstrumentsResultCode.APP_COMM_FAILED)
            return
        }

        try {
            val tracker = SdkManager.getObjectFactory().getObject(EventTracker::class.java)
            tracker.sendEvent(tracker.createEvent("SAVED_INSTRUMENTS_API_CALL_STARTED"))
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }

        var status: String?
        val response = account.startGetInstrumentsApiCall(userMappingId)
        // A null response is treated as a timeout: the callback gets API_TIME_OUT and the result
        // event records status FAILED.
        if (response == null) {
            Logger.debug("PhonePeUserAccount", "api timeout", null)
            account.sendInstrumentsReadyCallback(InstrumentsResultCode.API_TIME_OUT)
            status = "FAILED"
        } else {
            Logger.debug("PhonePeUserAccount", "reading response", null)
            val parsed = AttributeMap.fromJson(
                response.body,
                SdkManager.getObjectFactory(),
                ApiResponse::class.java
            )
            status = account.handleApiResponse(parsed, response)
        }

        // A null status from handleApiResponse is sent as an empty string, so the attribute map
        // never holds null.
        val attributes = mapOf("status" to (status ?: ""))
        try {
            val tracker = SdkManager.getObjectFactory().getObject(EventTracker::class.java)
            val event = tracker.createEvent("SAVED_INSTRUMENTS_API_CALL_RESULT")
            for ((k, v) in attributes) {
                event.putAttribute(k, v)
            }
            tracker.sendEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }
}
