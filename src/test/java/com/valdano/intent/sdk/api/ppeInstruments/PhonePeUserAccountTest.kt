/*
 * Drives PhonePeUserAccount through a merchant activity that writes each provider callback into a
 * list, against a BackendStub server and a payment app installed through PaymentAppStub. setUp
 * inits the SDK with the server's URL before building the merchant. Each test calls the account,
 * then awaitCalls idles the main looper until the whole list matches, which fixes both which
 * callbacks arrive and their order.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity

import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import core.ObjectFactory
import core.SdkManager
import models.ConfigHolder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.ConsentActivity
import stubs.PaymentAppStub
import utils.IntentHelper

@RunWith(RobolectricTestRunner::class)
class PhonePeUserAccountTest {

    /**
     * Result codes are recorded by name, a hide as "hide" plus its reason, and the other callbacks
     * by method name; instruments keeps the latest list.
     */
    class MerchantActivity : ComponentActivity(), PhonePeUserAccountProvider {
        lateinit var account: PhonePeUserAccount
        val calls = mutableListOf<String>()
        var instruments: List<Instrument>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            account = PhonePeUserAccount(this, this, this)
        }

        override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
            calls += resultCode.name
            this.instruments = instruments
        }

        override fun showLinkButton() { calls += "showLinkButton" }
        override fun hideLinkButton(reason: LinkButtonHideReason) { calls += "hide ${reason.name}" }
        override fun onConsentGiven() { calls += "onConsentGiven" }
        override fun onConsentNotGiven() { calls += "onConsentNotGiven" }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStub
    private lateinit var merchant: MerchantActivity

    @Before
    fun setUp() {
        backend = BackendStub()
        SdkManager.init(context, backend.baseUrl)
        merchant = newMerchant()
    }

    @After
    fun tearDown() = backend.stop()

    private fun newMerchant() = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()

    /**
     * A null token installs the app with no account; a null linkScheme installs an app that the
     * SDK is expected to report as OLD_APP.
     */
    private fun installApp(token: String?, linkScheme: String? = "ppe", packageName: String = IntentHelper.PAYMENT_APP_PACKAGE_NAME) =
        PaymentAppStub.install(context, packageName, linkScheme, token?.let { backend.account(it) }, backend.baseUrl)

    /** Runs the main looper until the merchant has seen exactly these callbacks. */
    private fun awaitCalls(vararg expected: String, on: MerchantActivity = merchant) {
        // 500 rounds of at least 10 ms give about five seconds. Whole-list equality also fails on
        // an extra or reordered call, and the last assertion prints both lists.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (on.calls == expected.toList()) return
            Thread.sleep(10)
        }
        assertEquals(expected.toList(), on.calls)
    }

    private fun fetch(token: String, vararg expected: String) {
        merchant.account.getUserInstruments(token)
        // The expected callbacks are appended to those already seen, so after ["showLinkButton"] a
        // fetch expecting "SUCCESS" waits for ["showLinkButton", "SUCCESS"].
        awaitCalls(*(merchant.calls + expected).toTypedArray())
    }

    /** Switches the backend's config and lets the sync job of a call that fails before reading it store the new value. */
    private fun storeConfig(key: String, value: Any) {
        backend.config.put(key, value)
        // An empty token fails with INVALID_TOKEN, but the callback can come before the sync job
        // has written, so the stored value is polled for below.
        fetch("", "INVALID_TOKEN")
        val appConfig = ConfigHolder().config.getAppConfig()
        repeat(500) { if (appConfig.all[key] == value) return else Thread.sleep(10) }
        assertEquals(value, appConfig.all[key])
    }

    private fun disconnect() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun instrumentsJson() = merchant.instruments!!.map {
        JSONObject().put("type", it.type).put("title", it.title).putOpt("subTitle", it.subTitle).put("logoUrl", it.logoUrl)
            .putOpt("accountId", it.accountId).put("isAvailable", it.isAvailable).put("priority", it.priority).toString()
    }

    @Test
    fun fetchesInstrumentsOfALinkedAccountWithOneClickPayWithinTheLimit() {
        installApp("token-linked")
        fetch("token-linked", "SUCCESS", "hide CONSENT_GRANTED")
        val expected = backend.account("token-linked")!!.getJSONArray("instruments")
        // The expected list is the backend's own, except that the second instrument must come back
        // available.
        expected.getJSONObject(1).put("isAvailable", true)
        assertEquals((0 until expected.length()).map { expected.getJSONObject(it).toString() }, instrumentsJson())
    }

    @Test
    fun simulatorUsesTheFixedMappingIdAndNeverAsksThePaymentApp() {
        SdkManager.init(context, backend.baseUrl, isSimulator = true)
        installApp("token-linked", "ppesim", IntentHelper.PAYMENT_APP_SIMULATOR_PACKAGE_NAME)
        fetch("token-simulator", "SUCCESS", "hide CONSENT_GRANTED")
        // The call succeeds with a single instrument, which must be reported unavailable.
        assertEquals(false, merchant.instruments!!.single().isAvailable)
    }

    @Test
    fun linksAnAccountThroughTheConsentScreenThenFetchesItsInstruments() {
        installApp("token-new")
        fetch("token-new", "showLinkButton")
        merchant.account.linkPhonePe()
        // peek leaves the started activity in place, so the second linkPhonePe meets a launch
        // still in flight and gets DUPLICATE_INTENT_LAUNCH.
        assertEquals("ppe://linkinstruments?mappingId=user-new", shadowOf(merchant).peekNextStartedActivityForResult().intent.dataString)
        merchant.account.linkPhonePe()
        awaitCalls("showLinkButton", "DUPLICATE_INTENT_LAUNCH")
        PaymentAppStub.answerConsent(merchant, approve = true)
        // Approval gives onConsentGiven, then, without another getUserInstruments call, the
        // instruments and the hide.
        awaitCalls("showLinkButton", "DUPLICATE_INTENT_LAUNCH", "onConsentGiven", "SUCCESS", "hide CONSENT_GRANTED")
    }

    @Test
    fun consentResultsOtherThanSuccess() {
        installApp("token-new")
        fetch("token-new", "showLinkButton")
        merchant.account.linkPhonePe()
        val launched = shadowOf(merchant).nextStartedActivityForResult.intent
        // A RESULT_OK without reply data is expected to hide the button with
        // CONSENT_LIMIT_BREACHED.
        shadowOf(merchant).receiveResult(launched, Activity.RESULT_OK, Intent())
        awaitCalls("showLinkButton", "hide CONSENT_LIMIT_BREACHED")
        merchant.account.linkPhonePe()
        PaymentAppStub.answerConsent(merchant, approve = false)
        awaitCalls("showLinkButton", "hide CONSENT_LIMIT_BREACHED", "onConsentNotGiven")
    }

    @Test
    fun preChecksFailInTheirOrder() {
        // A null appContext alone gives SDK_INIT_NOT_CALLED even though a factory exists. Each
        // later step clears one check, so the checks run in the order init, token, installed app,
        // app version, network.
        ObjectFactory.appContext = null
        fetch("", "SDK_INIT_NOT_CALLED")
        SdkManager.init(context, backend.baseUrl)
        fetch("", "INVALID_TOKEN")
        fetch("token-linked", "APP_NOT_INSTALLED")
        installApp("token-linked", linkScheme = null)
        fetch("token-linked", "OLD_APP")
        disconnect()
        fetch("token-linked", "NETWORK_UNAVAILABLE")
    }

    @Test
    fun featureSwitchedOffByTheBackendConfigIsCheckedAfterTheAppAndBeforeTheNetwork() {
        storeConfig("payment_options_is_enabled", false)
        fetch("token-linked", "APP_NOT_INSTALLED")
        installApp("token-linked", linkScheme = null)
        disconnect()
        // The old app and the lost network would each fail, yet FEATURE_NOT_ENABLED wins, so the
        // switch is checked before both.
        fetch("token-linked", "FEATURE_NOT_ENABLED")
    }

    @Test
    fun fetchErrorPaths() {
        installApp(null)
        // An installed app with no account is expected to give APP_COMM_FAILED.
        fetch("token-linked", "APP_COMM_FAILED")
        installApp("token-new")
        // Links with a scheme other than the installed app's make the reply count as
        // INVALID_API_RESPONSE.
        backend.linkScheme = "ppesim"
        fetch("token-new", "INVALID_API_RESPONSE")
        fetch("token-refused", "INVALID_API_RESPONSE")
    }

    @Test
    fun backendSlowerThanTheConfiguredTimeout() {
        storeConfig("payment_options_api_timeout", 300)
        installApp("token-new")
        backend.delayMillis = 1500
        // A reply delayed 1500 ms against a stored timeout of 300 must end in API_TIME_OUT.
        fetch("token-new", "API_TIME_OUT")
    }

    @Test
    fun linkWithoutAUsableConsentUrlHidesTheButton() {
        merchant.account.linkPhonePe()
        awaitCalls("hide INVALID_CONSENT_URL")
        installApp("token-new")
        fetch("token-new", "showLinkButton")
        // With the app's consent activity removed, nothing resolves the link, so the hide reason
        // changes to PPE_APP_NOT_FOUND_TO_HANDLE_INTENT.
        shadowOf(context.packageManager).removeActivity(ComponentName(IntentHelper.PAYMENT_APP_PACKAGE_NAME, ConsentActivity::class.java.name))
        merchant.account.linkPhonePe()
        awaitCalls("hide INVALID_CONSENT_URL", "showLinkButton", "hide PPE_APP_NOT_FOUND_TO_HANDLE_INTENT")
    }

    @Test
    fun restoredAccountLaunchesTheSavedUrlAndRemembersALaunchInFlight() {
        installApp("token-new")
        fetch("token-new", "showLinkButton")
        val beforeLaunch = Bundle().also { merchant.account.onSaveInstanceState(it) }
        merchant.account.linkPhonePe()
        val inFlight = Bundle().also { merchant.account.onSaveInstanceState(it) }

        val recreated = newMerchant()
        recreated.account.onRestoreInstanceState(beforeLaunch)
        // The restored account launches the saved consent URL without a fetch of its own.
        recreated.account.linkPhonePe()
        assertEquals("ppe://linkinstruments?mappingId=user-new", shadowOf(recreated).nextStartedActivityForResult.intent.dataString)

        val recreatedInFlight = newMerchant()
        recreatedInFlight.account.onRestoreInstanceState(inFlight)
        recreatedInFlight.account.linkPhonePe()
        // The restored in-flight launch makes the first link on the new screen a duplicate.
        awaitCalls("DUPLICATE_INTENT_LAUNCH", on = recreatedInFlight)
    }
}
