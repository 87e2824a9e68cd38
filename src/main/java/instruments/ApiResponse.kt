/*
 * Reads the reply through AttributeMap; getAdditionalData builds a fresh AttributeMap from the
 * additionalData object, which is empty when that key is absent or null.
 */
package instruments

import core.ObjectFactory
import models.AttributeMap
import org.json.JSONObject

/** The saved-instruments reply of the backend. */
class ApiResponse(objectFactory: ObjectFactory) : AttributeMap(objectFactory) {
    var instruments: MutableList<InstrumentModel>? = null

    fun getAdditionalData(): AttributeMap =
        fromJson((get("additionalData") as JSONObject? ?: JSONObject()).toString(), objectFactory, AttributeMap::class.java)
}
