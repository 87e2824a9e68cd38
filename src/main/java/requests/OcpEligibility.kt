/*
 * Sends the entity id and amount as extras of checkOcpEligibility; isOcpPayPossible reads the
 * reply.
 */
package requests

import android.os.Bundle
import core.ObjectFactory
import org.json.JSONException
import org.json.JSONObject

/** Asks the payment app whether one-click pay of the amount is possible for the entity. */
class OcpEligibility(
    objectFactory: ObjectFactory,
    private val entityId: String,
    private val amount: Int
) : AppCommRequest(objectFactory) {

    override val method = "checkOcpEligibility"

    override fun extras(): Bundle = Bundle().apply {
        putString("entityId", entityId)
        putInt("amount", amount)
    }

    companion object {
        fun isOcpPayPossible(reply: String?): Boolean = try {
            // optBoolean also accepts the strings "true" and "false", so {"ocpPayPossible":
            // "true"} gives true. A null reply, a missing key or bad JSON gives false.
            reply != null && JSONObject(reply).optBoolean("ocpPayPossible")
        } catch (e: JSONException) {
            false
        }
    }
}
