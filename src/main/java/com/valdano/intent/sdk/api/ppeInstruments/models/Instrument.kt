/*
 * One saved instrument for the merchant; updateAvailability returns a copy with the new flag and
 * leaves this one unchanged.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

data class Instrument(
    val type: String,
    val title: String,
    val subTitle: String?,
    val logoUrl: String,
    val accountId: String?,
    val isAvailable: Boolean,
    val priority: Int
) {
    fun updateAvailability(isAvailable: Boolean): Instrument = copy(isAvailable = isAvailable)
}
