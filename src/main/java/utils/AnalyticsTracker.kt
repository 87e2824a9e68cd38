/*
 * Turns an AnalyticsEvent and its string data into an EventTracker event. The tracker is taken
 * lazily from the factory of SdkManager's init.
 */
package utils

import com.valdano.intent.sdk.api.PhonePeInitException
import core.EventTracker
import core.SdkManager
import logging.Logger

object AnalyticsTracker {
    private var eventTracker: EventTracker? = null

    /** Takes the event tracker of the current init; before init, track tries again. */
    fun initialize() {
        // Once set, the tracker keeps the factory it was built with, so a later SdkManager.init
        // reaches it only through another initialize call.
        eventTracker = try {
            SdkManager.getObjectFactory().getObject(EventTracker::class.java)
        } catch (e: PhonePeInitException) {
            null
        }
    }

    fun track(event: AnalyticsEvent, data: Map<String, String>?) {
        if (eventTracker == null) initialize()
        val tracker = eventTracker ?: return Logger.error("AnalyticsTracker", "${event.name} not tracked before init")
        val trackerEvent = tracker.createEvent(event.name)
        data?.forEach { (key, value) -> trackerEvent.putAttribute(key, value) }
        tracker.sendEvent(trackerEvent)
    }
}
