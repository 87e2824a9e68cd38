/*
 * Every instance opens the same private SharedPreferences file through ObjectFactory.appContext,
 * so all instances share one config. Reading it while appContext is null throws
 * NullPointerException.
 */
package models

import android.content.Context
import android.content.SharedPreferences
import core.ObjectFactory

/** The app config that InstrumentsSyncJob fetches from the backend. */
class ConfigHolder {
    val config = Config()

    class Config {
        fun getAppConfig(): SharedPreferences =
            ObjectFactory.appContext.getSharedPreferences(APP_CONFIG_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        const val APP_CONFIG_NAME = "com.valdano.intent.sdk.appConfig"
    }
}
