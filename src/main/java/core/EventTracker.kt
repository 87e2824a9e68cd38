/*
 * Builds named events whose attributes are collected in a JSONObject. Each event is posted as
 * {"name", "attributes"} JSON on a thread of its own, and a failure is only logged.
 */
package core

import logging.Logger
import network.ApiErrorInfo
import org.json.JSONObject

/** Sends analytics events to the backend's events endpoint, off the main thread. */
class EventTracker(private val objectFactory: ObjectFactory) {

    class Event(val name: String) {
        val attributes = JSONObject()

        fun putAttribute(key: String, value: Any?) {
            // A null value is stored as JSONObject.NULL, so the key stays in the event as JSON
            // null instead of being dropped.
            attributes.put(key, value ?: JSONObject.NULL)
        }
    }

    fun createEvent(name: String): Event = Event(name)

    fun sendEvent(event: Event) {
        val json = JSONObject().put("name", event.name).put("attributes", event.attributes).toString()
        Thread {
            val reply = ApiErrorInfo.post(objectFactory.baseUrl + EVENTS_PATH, json)
            if (reply.code !in 200..299) {
                Logger.error(TAG, "event ${event.name} not sent: ${reply.code}, ${reply.message}")
            }
        }.start()
    }

    companion object {
        private const val TAG = "EventTracker"
        private const val EVENTS_PATH = "/events"
    }
}
