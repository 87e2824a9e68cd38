/*
 * Holds resume state for the instrument fetch: owning account, instruments, eligibility response,
 * result and label. invokeSuspend stores the result, flags the label and re-enters
 * handleAppCommRequired with null arguments.
 */
package app.flow

import requests.OcpEligibility
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class InstrumentsFetchContinuation(
    val account: PhonePeUserAccount
) {
    var ownerAccount: PhonePeUserAccount? = null
    var instruments: List<*>? = null
    var response: OcpEligibility? = null
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit to mark this continuation as resumed
        this.label = this.label or Int.MIN_VALUE
        return account.handleAppCommRequired(null, null)
    }
}
