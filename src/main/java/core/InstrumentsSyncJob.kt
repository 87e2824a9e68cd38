/*
 * Posts the stored primer token to /config and copies every Boolean and Int value of the JSON
 * reply into the app config SharedPreferences. A reply without a body, or with bad JSON, is only
 * logged.
 */
package core

import kotlinx.coroutines.CoroutineScope
import logging.Logger
import models.ConfigHolder
import network.ApiErrorInfo
import org.json.JSONException
import org.json.JSONObject

/** Fetches the app config from the backend with the stored primer token and keeps it for ConfigHolder. */
class InstrumentsSyncJob : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a stored primer token the job ends without any request.
        val token = ObjectFactory.getStoredObject(PRIMER_TOKEN_KEY) as String? ?: return
        val request = JSONObject().put("token", token).toString()
        val reply = ApiErrorInfo.post(SdkManager.getObjectFactory().baseUrl + CONFIG_PATH, request)
        try {
            val config = JSONObject(reply.body ?: throw JSONException("no body, ${reply.code}, ${reply.message}"))
            val editor = ConfigHolder().config.getAppConfig().edit()
            config.keys().forEach { key ->
                when (val value = config.get(key)) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                }
            }
            editor.commit()
        } catch (e: JSONException) {
            Logger.error(TAG, "config not synced: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "InstrumentsSyncJob"
        private const val PRIMER_TOKEN_KEY = "KEY_PRIMER_TOKEN"
        private const val CONFIG_PATH = "/config"
    }
}
