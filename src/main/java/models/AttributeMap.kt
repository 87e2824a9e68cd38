/*
 * Wraps a JSONObject that is read by key. Instances come from fromJson, which builds the subclass
 * through ObjectFactory.getObject and then swaps in the parsed attributes.
 */
package models

import core.ObjectFactory
import logging.Logger
import org.json.JSONException
import org.json.JSONObject

/** The attributes of one JSON object, read by key. */
open class AttributeMap(val objectFactory: ObjectFactory) {
    private var attributes = JSONObject()

    /** The value under the key, or null when it is absent or JSON null. */
    fun get(key: String): Any? = attributes.opt(key).takeIf { it != JSONObject.NULL }

    companion object {
        /** Builds the class through the factory and fills it; null or bad JSON leaves it empty. */
        fun <T : AttributeMap> fromJson(json: String?, objectFactory: ObjectFactory, cls: Class<T>): T {
            // The class needs a public constructor taking an ObjectFactory, or a public
            // no-argument one; otherwise getObject throws IllegalStateException.
            val map = objectFactory.getObject(cls)
            try {
                map.attributes = JSONObject(json ?: throw JSONException("null json"))
            } catch (e: JSONException) {
                Logger.error("AttributeMap", "bad json for ${cls.simpleName}: ${e.message}")
            }
            return map
        }
    }
}
