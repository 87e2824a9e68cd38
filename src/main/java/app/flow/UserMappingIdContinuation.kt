package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class UserMappingIdContinuation(
    val account: PhonePeUserAccount
) {
    var ownerAccount: PhonePeUserAccount? = null
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit to mark this continuation as resumed
        this.label = this.label or Int.MIN_VALUE
        // The stored resume result is not used; the return comes only from getUserMappingId.
        return account.getUserMappingId()
    }
}
