/*
 * Tells whether any instrument has the type ONE_CLICK_PAY by an exact, case-sensitive match; an
 * empty list gives false.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument

object PhonePeInstrumentHelper {
    private const val INSTRUMENT_TYPE_OCP = "ONE_CLICK_PAY"

    fun isOneClickInstrumentPresent(instruments: List<Instrument>): Boolean =
        instruments.any { it.type == INSTRUMENT_TYPE_OCP }
}
