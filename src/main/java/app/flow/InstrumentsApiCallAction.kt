/*
 * Posts the stored primer token and the given mapping id as JSON to the backend's /instruments
 * endpoint, and suspends until the reply comes back as an ApiErrorInfo.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import core.ObjectFactory
import core.SdkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import network.ApiErrorInfo
import org.json.JSONObject

class InstrumentsApiCallAction(
    val account: PhonePeUserAccount,
    val mappingId: String
) : suspend (CoroutineScope) -> ApiErrorInfo {
    override suspend fun invoke(scope: CoroutineScope): ApiErrorInfo {
        // org.json drops a key that is put with a null value, so with no primer token stored the
        // request carries only the mapping id.
        val request = JSONObject()
            .put("token", ObjectFactory.getStoredObject("KEY_PRIMER_TOKEN"))
            .put("mappingId", mappingId)
            .toString()
        // The blocking call runs outside this scope, so a timeout ends the wait at once.
        return CoroutineScope(Dispatchers.IO).async {
            ApiErrorInfo.post(SdkManager.getObjectFactory().baseUrl + "/instruments", request)
        }.await()
    }
}
