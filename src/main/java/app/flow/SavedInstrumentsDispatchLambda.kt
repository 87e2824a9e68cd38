/*
 * Runs the saved-instruments flow on Dispatchers.IO, keeping SavedInstrumentsLambda's API call and
 * response parsing off the main thread.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SavedInstrumentsDispatchLambda(
    val account: PhonePeUserAccount
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            SavedInstrumentsLambda(account).invoke()
        }
    }
}
