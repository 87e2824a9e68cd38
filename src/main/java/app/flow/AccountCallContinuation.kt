package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class AccountCallContinuation(
    val account: PhonePeUserAccount
) {
    var ownerAccount: PhonePeUserAccount? = null
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit to mark this continuation as resumed
        this.label = this.label or Int.MIN_VALUE
        // processSavedInstruments gets null; the stored resume result is not passed on.
        return account.processSavedInstruments(null)
    }
}
