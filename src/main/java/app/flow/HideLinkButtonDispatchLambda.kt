/*
 * Hides the link button on Dispatchers.Main, passing the given LinkButtonHideReason through
 * unchanged, so the provider's hideLinkButton call runs on the main thread.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HideLinkButtonDispatchLambda(
    val account: PhonePeUserAccount,
    val reason: LinkButtonHideReason
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            HideLinkButtonLambda(account, reason).invoke()
        }
    }
}
