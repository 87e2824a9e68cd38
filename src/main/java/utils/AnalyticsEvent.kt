/*
 * Event names that AnalyticsTracker sends, by constant name, to the events endpoint.
 */
package utils

enum class AnalyticsEvent {
    SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED
}
