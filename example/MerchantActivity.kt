/*
 * A checkout screen that answers the SDK's callbacks by printing them and, on showLinkButton,
 * starts the link at once. The done flag tells a driving loop such as ExampleRunner's when one
 * request has reached its end.
 */
package example

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

/** A merchant's checkout screen: prints every callback, and links the account when told to show the button. */
class MerchantActivity : ComponentActivity(), PhonePeUserAccountProvider {
    /**
     * Set in onCreate, so reading it before the activity is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userAccount: PhonePeUserAccount
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userAccount = PhonePeUserAccount(this, this, this)
    }

    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
        println("onInstrumentsReady($resultCode, additionalInfo = $additionalInfo)")
        instruments?.forEach { println("    $it") }
        // SUCCESS leaves done false because the tests show hideLinkButton(CONSENT_GRANTED)
        // following a successful result; any other result code ends the request.
        done = resultCode != InstrumentsResultCode.SUCCESS
    }

    override fun showLinkButton() {
        println("showLinkButton")
        userAccount.linkPhonePe()
    }

    override fun hideLinkButton(reason: LinkButtonHideReason) {
        println("hideLinkButton($reason)")
        done = true
    }

    override fun onConsentGiven() = println("onConsentGiven")

    override fun onConsentNotGiven() {
        println("onConsentNotGiven")
        done = true
    }
}
