package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class ApiResponseContinuation(
    val account: PhonePeUserAccount
) {
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Sets the sign bit to mark this continuation as resumed
        this.label = this.label or Int.MIN_VALUE
        // handleApiResponse gets null for both the parsed and raw response here.
        return account.handleApiResponse(null, null)
    }
}
