/*
 * Starts a BackendStub, points the SDK at its URL, installs the payment app with the account of
 * token-new, then asks for the instruments of two tokens in turn. For each token it drives the
 * main looper until MerchantActivity raises done. Whenever the merchant has started an activity
 * for a result, it approves the consent.
 */
package example

import android.os.Looper
import core.SdkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.PaymentAppStub
import utils.IntentHelper

/** Runs the merchant screen against the stand-ins; run it with the README's example command. */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val backend = BackendStub()
        val context = RuntimeEnvironment.getApplication()
        SdkManager.init(context, backend.baseUrl)
        PaymentAppStub.install(context, IntentHelper.PAYMENT_APP_PACKAGE_NAME, "ppe", backend.account("token-new"), backend.baseUrl)
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        for (token in listOf("token-new", "token-unknown")) {
            println("== getUserInstruments(\"$token\")")
            merchant.done = false
            merchant.userAccount.getUserInstruments(token)
            var waits = 0
            // The loop makes at most 500 rounds of at least 10 ms each, so a token whose callbacks
            // never set done gives up after roughly five seconds and the next token starts.
            while (!merchant.done && waits++ < 500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (shadowOf(merchant).peekNextStartedActivityForResult() != null) {
                    println("(the payment app's consent screen: the user approves)")
                    PaymentAppStub.answerConsent(merchant, approve = true)
                }
                Thread.sleep(10)
            }
        }
        backend.stop()
    }
}
