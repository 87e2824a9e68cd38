/*
 * Reads one instrument's attributes; isAvailable counts a missing or JSON null flag as false.
 */
package instruments

import core.ObjectFactory
import models.AttributeMap

/** One entry of the reply's instrumentList. */
class InstrumentModel(objectFactory: ObjectFactory) : AttributeMap(objectFactory) {
    fun isAvailable(): Boolean = get("isAvailable") as Boolean? ?: false
}
