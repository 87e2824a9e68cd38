/*
 * The callbacks through which PhonePeUserAccount answers. The tests expect a linked account to get
 * onInstrumentsReady(SUCCESS) then hideLinkButton(CONSENT_GRANTED), and an account without consent
 * to get only showLinkButton.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/** Implemented by the merchant's app; every answer of PhonePeUserAccount arrives here on the main thread. */
interface PhonePeUserAccountProvider {
    fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?)
    fun showLinkButton()
    fun hideLinkButton(reason: LinkButtonHideReason)
    fun onConsentGiven()
    fun onConsentNotGiven()
}
