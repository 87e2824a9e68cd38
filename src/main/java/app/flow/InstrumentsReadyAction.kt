/*
 * Delivers one instruments result to the merchant's provider: invoking it suspends the caller
 * until onInstrumentsReady has returned on the main thread.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstrumentsReadyAction(
    val account: PhonePeUserAccount,
    val resultCode: InstrumentsResultCode,
    val instruments: List<Instrument>?,
    val additionalInfo: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The provider callback runs on the main thread whatever the caller's dispatcher.
        withContext(Dispatchers.Main) {
            // An exception thrown by the merchant's callback comes back out of withContext to
            // whoever invoked this action.
            account.userAccountProvider.onInstrumentsReady(resultCode, instruments, additionalInfo)
        }
    }
}
