/*
 * Runs the show-link-button callback on Dispatchers.Main, so the provider's showLinkButton is
 * called on the main thread.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShowLinkButtonDispatchLambda(
    val account: PhonePeUserAccount
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            ShowLinkButtonLambda(account).invoke()
        }
    }
}
