/*
 * Fetches a user's saved payment instruments for a merchant screen and, when consent is missing,
 * lets the merchant show a link button that opens an external app to collect that consent.
 * getUserInstruments runs pre-checks and then launches SavedInstrumentsDispatchLambda.
 * handleApiResponse either stores a consent URL for linkPhonePe or builds Instrument objects
 * through processSavedInstruments, adding an eligibility request in handleAppCommRequired when
 * needed. linkPhonePe starts the consent intent through an activity-result launcher, and
 * onActivityResult calls getUserInstruments again after a successful consent. The token, consent
 * URL, launch flag and objectFactory are shared state that onSaveInstanceState and
 * onRestoreInstanceState carry across recreation, and results reach the merchant as an analytics
 * event plus a dispatch action started on the lifecycle scope.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.valdano.intent.sdk.api.MerchantAPI
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import core.ContinuationCallback
import core.EventTracker
import core.InstrumentsSyncJob
import core.ObjectFactory
import core.SdkManager
import app.flow.ConsentGivenDispatchLambda
import app.flow.ConsentNotGivenDispatchLambda
import app.flow.HideLinkButtonDispatchLambda
import app.flow.InstrumentsApiCallAction
import app.flow.InstrumentsReadyAction
import app.flow.SavedInstrumentsDispatchLambda
import app.flow.ShowLinkButtonDispatchLambda
import instruments.ApiResponse
import instruments.ApiResponseType
import instruments.ApiResponseTypeParser
import instruments.InstrumentModel
import logging.Logger
import models.AttributeMap
import models.ConfigHolder
import models.MappingIdResult
import models.ResponseTypeMapper
import network.ApiErrorInfo
import requests.AppCommRequest
import requests.OcpEligibility
import utils.AnalyticsEvent
import utils.AnalyticsTracker
import utils.IntentHelper
import utils.MerchantCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * resultCaller is used only during construction to register the launcher, and AndroidX requires
 * that registration before the caller reaches the STARTED state, so instances must be created
 * early in the activity or fragment setup.
 */
class PhonePeUserAccount(internal val userAccountProvider: PhonePeUserAccountProvider,
                         resultCaller: ActivityResultCaller,
                         private val lifeCycleOwner: LifecycleOwner) {

    /**
     * Assigned only by getUserInstruments or onRestoreInstanceState, so linkPhonePe and the
     * internal suspend methods require one of those to have run first, or reading this property
     * throws.
     */
    private lateinit var objectFactory: ObjectFactory
    /**
     * True from the moment linkPhonePe launches the consent intent until onActivityResult clears
     * it; it is also saved and restored with the instance state, so a launch survives recreation.
     */
    private val intentLaunched = AtomicBoolean(false)
    /**
     * Kept so that onActivityResult can repeat the instrument fetch with the same token after
     * consent is given.
     */
    private var token: String = ""
    /**
     * Set only by the CONSENT_NOT_GRANTED branch of handleApiResponse, and read by linkPhonePe as
     * the intent data to launch.
     */
    private var intentUrl: String = ""

    private val resultLauncher: ActivityResultLauncher<Intent>? =
        resultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onActivityResult(it)
        }

    init {
        // Runs once per instance, before the AnalyticsTracker.track calls made by
        // getUserInstruments and linkPhonePe.
        AnalyticsTracker.initialize()
    }

    companion object {
        private const val TAG = "PhonePeUserAccount"
        private const val INSTRUMENT_TYPE_OCP = "ONE_CLICK_PAY"
        private const val PRIMER_TOKEN_KEY = "KEY_PRIMER_TOKEN"
        /**
         * The two link prefixes are chosen by SdkManager.isSimulator, both for the pre-check
         * intent and for the prefix check in isInvalidConsentUrl.
         */
        private const val PPE_UNIVERSAL_LINK = "ppe://linkinstruments"
        private const val PPESIM_UNIVERSAL_LINK = "ppesim://linkinstruments"
        private const val PAYMENT_OPTIONS_IS_ENABLED = "payment_options_is_enabled"
        private const val PAYMENT_OPTIONS_API_TIMEOUT = "payment_options_api_timeout"
        /**
         * In milliseconds, because startGetInstrumentsApiCall passes it to withTimeoutOrNull as a
         * Long of milliseconds.
         */
        private const val DEFAULT_PAYMENT_OPTIONS_API_TIMEOUT = 3000
        /**
         * Extra read from the result intent; only the value SUCCESS, together with RESULT_OK,
         * counts as consent given.
         */
        private const val PPE_RESULT_STATUS = "Status"
        private const val PPE_RESULT_SUCCESS = "SUCCESS"
        private const val EVENT_ATTR_RESULT_CODE = "resultCodeStr"
        private const val EVENT_ATTR_RESULT_DATA = "resultData"
        private const val EVENT_ATTR_INSTRUMENTS_SIZE = "instrumentsSizeStr"
        private const val EVENT_ATTR_ENABLED_INSTRUMENTS_SIZE = "enabledInstrumentsSizeStr"
        private const val EVENT_ATTR_ADDITIONAL_INFO = "additionalInfo"
        private const val EVENT_ATTR_OCP_ENABLED = "ocpEnabledStr"
        private const val EVENT_ATTR_APP_COMM_REQUIRED_FOR_OCP = "appCommRequiredForOCP"
        private const val EVENT_ATTR_HIDE_REASON = "hideReason"
        private const val EVENT_ATTR_INTENT_URI = "intentUri"
        private const val EVENT_ATTR_INTENT_HOST = "intentHost"
        private const val EVENT_ATTR_INTENT_SCHEMA = "intentSchema"
        /**
         * The four bundle keys used by onSaveInstanceState and onRestoreInstanceState, and the two
         * methods must keep them in step.
         */
        private const val INTENT_URL_KEY = "com.valdano.intent.sdk.intentUrl"
        private const val TOKEN_KEY = "com.valdano.intent.sdk.token"
        private const val IS_LAUNCHED_KEY = "com.valdano.intent.sdk.isIntentLaunched"
        private const val OBJECT_FACTORY_KEY = "com.valdano.intent.sdk.objectFactory"
    }

    internal fun sendInstrumentsReadyCallback(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequiredForOCP: Boolean? = null
    ) {
        // Derives the analytics attributes from the list. Example: [A available, ONE_CLICK_PAY
        // unavailable, B available] gives instrumentsSizeStr 3, enabledInstrumentsSizeStr 2,
        // ocpEnabledStr false, and a null list gives 0, 0, false.
        Logger.debug(TAG,"sending instruments ready callback with code = $resultCode, instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo",null)

        var enabledInstrumentsSize = 0
        var ocpEnabled = false
        instruments?.forEach { instrument ->
            if (instrument.isAvailable) {
                enabledInstrumentsSize++
            }
            if (instrument.type == INSTRUMENT_TYPE_OCP) {
                // With several ONE_CLICK_PAY entries, the last one in the list decides ocpEnabled.
                ocpEnabled = instrument.isAvailable
            }
        }

        val eventData = mapOf(
            EVENT_ATTR_RESULT_CODE to resultCode.name,
            EVENT_ATTR_INSTRUMENTS_SIZE to (instruments?.size ?: 0).toString(),
            EVENT_ATTR_ENABLED_INSTRUMENTS_SIZE to enabledInstrumentsSize.toString(),
            EVENT_ATTR_ADDITIONAL_INFO to (additionalInfo ?: ""),
            EVENT_ATTR_OCP_ENABLED to ocpEnabled.toString(),
            EVENT_ATTR_APP_COMM_REQUIRED_FOR_OCP to (appCommRequiredForOCP ?: false).toString()
        )

        // The analytics event goes out right away, while the merchant-facing action waits until
        // the lifecycle owner is at least started.
        sendMerchantCallbackEvent(MerchantCallback.ON_INSTRUMENTS_READY, eventData)
        lifeCycleOwner.lifecycleScope.launchWhenStarted(
            InstrumentsReadyAction(
                this,
                resultCode,
                instruments,
                additionalInfo
            )
        )
    }

    private fun sendMerchantCallbackEvent(merchantCallback: MerchantCallback, eventData: Map<String, String>? = null) {
        // The callback name is always present, and optional extra attributes are merged on top of
        // it.
        val eventAttributes = mutableMapOf<String, Any?>("merchantCallbackName" to merchantCallback.name)
        if (eventData != null && eventData.isNotEmpty()) {
            eventAttributes.putAll(eventData)
        }
        sendEvent("SDK_MERCHANT_CALLBACK_SENT", eventAttributes)
    }

    private fun sendEvent(eventName: String, eventAttributes: Map<String, Any?>?) {
        // Fetches the factory from SdkManager instead of the objectFactory field, so events work
        // even before that field is assigned. Any exception is logged and dropped, so an analytics
        // failure never interrupts the flow.
        try {
            val eventTracker = SdkManager.getObjectFactory().getObject(EventTracker::class.java)
            val event = eventTracker.createEvent(eventName)
            eventAttributes?.forEach { (key, value) ->
                event.putAttribute(key, value)
            }
            eventTracker.sendEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event")
        }
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun getUserInstruments(token: String) {
        // Checked first because every later pre-check reads ObjectFactory.appContext; without it
        // the caller still gets an SDK_INIT_NOT_CALLED callback instead of an exception.
        if (ObjectFactory.appContext == null) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.SDK_INIT_NOT_CALLED)
            return
        }
        objectFactory = SdkManager.getObjectFactory()
        this.token = token

        // The token is stored before the sync job starts. The job runs on an IO scope that is not
        // tied to the lifecycle, and it is launched whatever the pre-checks later decide.
        ObjectFactory.setObject(PRIMER_TOKEN_KEY, token)
        CoroutineScope(Dispatchers.IO).launch(block = InstrumentsSyncJob())
        Logger.debug(TAG,"getUserInstruments called",null)
        AnalyticsTracker.track(AnalyticsEvent.SDK_GET_SAVED_INSTRUMENTS,null)
        // This URI only feeds the OLD_APP pre-check; the actual consent link comes from the API
        // response later.
        var intentUri = PPE_UNIVERSAL_LINK
        if (SdkManager.isSimulator(objectFactory)){
            intentUri = PPESIM_UNIVERSAL_LINK
        }

        // A non-null code ends the flow with a single ready callback, and the API dispatch starts
        // only when every check passes.
        val checkResultCode = validatePreChecks(token, intentUri)
        if (checkResultCode != null) {
            Logger.debug(TAG,"pre-checks failed with $checkResultCode",null)
            sendInstrumentsReadyCallback(checkResultCode)
            return
        }

        Logger.debug(TAG,"pre-checks passed",null)
        lifeCycleOwner.lifecycleScope.launchWhenStarted(SavedInstrumentsDispatchLambda(this))
    }

    private fun validatePreChecks(token: String, intentUri: String): InstrumentsResultCode? {
        // Checks run in order and the first failure wins. Example: an empty token on a device
        // without the target app yields INVALID_TOKEN, not APP_NOT_INSTALLED. The feature flag
        // counts as enabled when the config lacks it.
        return when {
            token.isEmpty() -> InstrumentsResultCode.INVALID_TOKEN
            !IntentHelper.isAppInstalled(
                ObjectFactory.appContext,
                IntentHelper.getPhonePePackageName(
                    objectFactory
            )) -> {
                InstrumentsResultCode.APP_NOT_INSTALLED
            }
            !objectFactory.getObject(ConfigHolder::class.java).config.getAppConfig().getBoolean(
                PAYMENT_OPTIONS_IS_ENABLED,true) -> {
                    InstrumentsResultCode.FEATURE_NOT_ENABLED
            }
            !isNetworkAvailable() -> {
                InstrumentsResultCode.NETWORK_UNAVAILABLE
            }
            !validateLinkInstrumentIntent(createLinkInstrumentIntent(intentUri)) -> {
                InstrumentsResultCode.OLD_APP
            }
            else -> null
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            ObjectFactory.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network this is null, and the check reports unavailable.
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    private fun createLinkInstrumentIntent(uri: String): Intent {
        val packageName = IntentHelper.getPhonePePackageName(objectFactory)
        // Setting the package makes the intent explicit, so only the app returned by
        // IntentHelper.getPhonePePackageName can resolve it.
        val intent = Intent()
        intent.data = Uri.parse(uri)
        intent.setPackage(packageName)
        return intent
    }

    // the intent is usable only if some activity of the PhonePe app can handle it
    private fun validateLinkInstrumentIntent(intent: Intent): Boolean =
        !IntentHelper.queryIntentActivities(objectFactory, intent).isNullOrEmpty()

    internal suspend fun startGetInstrumentsApiCall(token: String): ApiErrorInfo? {
        // Reads the timeout from app config and falls back to 3000 ms.
        val timeoutInMillis: Int = objectFactory.getObject(ConfigHolder::class.java).config.getAppConfig().getInt(
            PAYMENT_OPTIONS_API_TIMEOUT, DEFAULT_PAYMENT_OPTIONS_API_TIMEOUT)
        // Returns null both when the timeout expires and when the action itself yields null, so
        // callers get the same value in those two cases.
        return withTimeoutOrNull(timeoutInMillis.toLong(),
            InstrumentsApiCallAction(
                this,
                token
            )
        )
    }

    internal suspend fun handleApiResponse(apiResponse: ApiResponse?, apiErrorInfo: ApiErrorInfo?) : String {
        // A null response or a missing type gives an empty string, which goes to the parser like
        // any other value.
        val type = apiResponse?.get("type") as String? ?: ""
        val responseType = try {
            ApiResponseTypeParser.parse(type)
        } catch (e: IllegalArgumentException) {
            // unknown types fall back to the last response type
            3
        }
        // Any other ordinal throws.
        when (ResponseTypeMapper.ordinal(responseType)) {
            ApiResponseType.CONSENT_NOT_GRANTED.ordinal -> {
                Logger.debug(
                    TAG,
                    "consent not granted type",
                    null
                )
                // The URL is stored even when it fails validation, and linkPhonePe validates it
                // again before any launch.
                intentUrl = (apiResponse?.get("intentUrl") as String?).orEmpty()
                if (isInvalidConsentUrl(intentUrl)) {
                    Logger.debug(
                        TAG,
                        "invalid consent url",
                        null
                    )
                    sendInstrumentsReadyCallback(
                        InstrumentsResultCode.INVALID_API_RESPONSE,
                        additionalInfo = apiErrorInfo?.message
                    )
                } else {
                    Logger.debug(
                        TAG,
                        "all good in getUserInstruments(consent not given), giving callback to show link button",
                        null
                    )
                    sendMerchantCallbackEvent(MerchantCallback.SHOW_LINK_BUTTON)
                    // Only this path shows the link button; linkPhonePe later relies on the
                    // intentUrl stored just above.
                    lifeCycleOwner.lifecycleScope.launchWhenStarted(ShowLinkButtonDispatchLambda(this))
                }
            }
            ApiResponseType.SAVED_INSTRUMENTS.ordinal -> {
                // Processing and its callbacks run before SUCCESS is returned.
                processSavedInstruments(apiResponse)
            }
            ApiResponseType.UNEXPECTED.ordinal -> {
                Logger.debug(TAG, "unexpected type in response", null)
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE,
                    additionalInfo = "${apiErrorInfo?.code}, ${apiErrorInfo?.message}"
                )
                return "FAILED"
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // "FAILED" is returned only for UNEXPECTED. The invalid consent URL branch still returns
        // "SUCCESS" after sending INVALID_API_RESPONSE.
        return "SUCCESS"
    }

    private fun sendHideLinkButtonCallback(linkButtonHideReason: LinkButtonHideReason) {
        // The analytics event carries the hide reason, and the dispatch action waits for the
        // started lifecycle like the other callbacks.
        Logger.debug(TAG,"sending hide link button callback with hide reason = ${linkButtonHideReason.name}",null)
        val eventData = mapOf(EVENT_ATTR_HIDE_REASON to linkButtonHideReason.name)
        sendMerchantCallbackEvent(MerchantCallback.HIDE_LINK_BUTTON, eventData)
        lifeCycleOwner.lifecycleScope.launchWhenStarted(HideLinkButtonDispatchLambda(this, linkButtonHideReason))
    }

    @MerchantAPI
    @Throws(PhonePeInitException::class)
    fun linkPhonePe() {
        // Relies on intentUrl from an earlier consent-not-granted response; without one, the empty
        // URL fails the check below and the button is hidden.
        Logger.debug(TAG,"link ppe account called with $intentUrl uri", null)
        val eventData = mapOf(EVENT_ATTR_INTENT_URI to intentUrl)
        AnalyticsTracker.track(AnalyticsEvent.LINK_SAVED_INSTRUMENTS_STARTED, eventData)

        // Checks run in order: URL prefix, then whether any activity resolves the intent, then
        // whether a launch is already pending. Only the last reports through the ready callback,
        // with DUPLICATE_INTENT_LAUNCH.
        if(isInvalidConsentUrl(intentUrl)){
            sendHideLinkButtonCallback(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }

        val linkInstrumentIntent = createLinkInstrumentIntent(intentUrl)
        if (!validateLinkInstrumentIntent(linkInstrumentIntent)) {
            sendHideLinkButtonCallback(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }

        Logger.debug(TAG,"all good in link method",null)

        if (intentLaunched.get()) {
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH,
                additionalInfo = intentUrl
            )
            return
        }

        // Set before launching so that a second call, made while the other app is still open, is
        // rejected above until onActivityResult clears the flag.
        intentLaunched.set(true)
        Logger.debug(
            TAG,
            "launching intent to take consent",
            null
        )

        val eventIntentData = mutableMapOf<String, Any?>(
            EVENT_ATTR_INTENT_URI to intentUrl,
            EVENT_ATTR_INTENT_HOST to (linkInstrumentIntent.data?.host.orEmpty()),
            EVENT_ATTR_INTENT_SCHEMA to (linkInstrumentIntent.data?.scheme.orEmpty())
        )
        eventIntentData.putAll(mapOf("isResultLauncherNull" to (resultLauncher == null).toString()))
        sendEvent("PHONEPE_APP_LAUNCHED", eventIntentData)

        // The launch happens only after the launch event has been recorded.
        resultLauncher?.launch(linkInstrumentIntent)
    }

    private fun onActivityResult(activityResult: ActivityResult) {
        // Cleared first so that a new link attempt is allowed whatever the result turns out to be.
        intentLaunched.set(false)
        Logger.debug(TAG,"got result from ppe app", null)

        sendEvent(
            "PHONEPE_APP_RETURNED_RESULT",
            mutableMapOf<String, Any?>(EVENT_ATTR_RESULT_CODE to activityResult.resultCode.toString(),
                EVENT_ATTR_RESULT_DATA to activityResult.data?.extras?.getString(PPE_RESULT_STATUS).orEmpty())
        )

        // Three outcomes. RESULT_OK with Status SUCCESS means consent was given and the fetch runs
        // again. RESULT_OK with any other status, or none, hides the button with
        // CONSENT_LIMIT_BREACHED. Any other result code, such as a cancellation, dispatches
        // consent-not-given.
        if(activityResult.resultCode == Activity.RESULT_OK){
            // Kotlin's equals on a null String? returns false, so a missing Status extra takes the
            // else branch.
            if(activityResult.data?.extras?.getString(PPE_RESULT_STATUS).equals(PPE_RESULT_SUCCESS)){
                sendMerchantCallbackEvent(MerchantCallback.ON_CONSENT_GIVEN)
                lifeCycleOwner.lifecycleScope.launchWhenStarted(ConsentGivenDispatchLambda(this))
                // Repeats the whole fetch with the stored token, including every pre-check and a
                // new sync job.
                getUserInstruments(token)
            } else {
                sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        }else {
            lifeCycleOwner.lifecycleScope.launchWhenStarted(ConsentNotGivenDispatchLambda(this))
        }
    }

    @MerchantAPI
    fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putString(INTENT_URL_KEY,intentUrl)
            putString(TOKEN_KEY,token)
            putBoolean(IS_LAUNCHED_KEY,intentLaunched.get())
            // Guarded because reading an unassigned lateinit property would throw. The factory is
            // stored as a Parcelable.
            if(this@PhonePeUserAccount::objectFactory.isInitialized)
                putParcelable(OBJECT_FACTORY_KEY, objectFactory)
        }
    }


    @MerchantAPI
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Missing keys restore as an empty string and false, and objectFactory is left as it was
        // when the bundle has none.
        intentUrl = savedInstanceState.getString(INTENT_URL_KEY) ?: ""
        token = savedInstanceState.getString(TOKEN_KEY) ?: ""
        intentLaunched.set(savedInstanceState.getBoolean(IS_LAUNCHED_KEY))

        (savedInstanceState.getParcelable<ObjectFactory>(OBJECT_FACTORY_KEY))?.let {
            objectFactory = it
        }
    }

    /**
     * Outside the simulator, this suspends until ContinuationCallback resumes with the
     * AppCommRequest response string, then parses it into a MappingIdResult and reads mappingId.
     * In the simulator it returns the fixed simulatorMappingId without a request.
     */
    internal suspend fun getUserMappingId() : String? = if (!SdkManager.isSimulator(objectFactory)){
        suspendCoroutine<String?> {
            SdkManager.execute(objectFactory,AppCommRequest(objectFactory),ContinuationCallback(it))
        }.let {
            AttributeMap.fromJson(
                it,
                objectFactory,
                MappingIdResult::class.java
            ).get("mappingId") as String?
        }
    } else {
        ObjectFactory.simulatorMappingId
    }

    private fun isInvalidConsentUrl(url: String): Boolean =
        when {
            (url.isEmpty()) -> true
            (!SdkManager.isSimulator(objectFactory) && !url.startsWith(PPE_UNIVERSAL_LINK)) -> true
            (SdkManager.isSimulator(objectFactory) && !url.startsWith(PPESIM_UNIVERSAL_LINK)) -> true
            else -> false
        }

    internal suspend fun processSavedInstruments(apiResponse: ApiResponse?) {
        // A null response becomes an empty ApiResponse, which lets the rest of the method run
        // unchanged.
        val apiResponse = apiResponse ?: ApiResponse(objectFactory)
        Logger.debug(TAG, "saved instr type", null)
        var instruments = apiResponse.instruments
        // Parsed models are cached in apiResponse.instruments, so a second call with the same
        // response skips the JSON parsing.
        if (instruments == null) {
            instruments = ArrayList()
            val instrumentList: JSONArray? = apiResponse.get("instrumentList") as JSONArray?
            if (instrumentList != null && instrumentList.length() > 0) {
                for (i in 0 until instrumentList.length()) {
                    // An index that throws JSONException is logged and skipped, so the remaining
                    // entries still parse.
                    val entry = try {
                        instrumentList.get(i)
                    } catch (e: JSONException) {
                        Logger.error(
                            "AbstractJson",
                            String.format("JSONException with msg = {%s} for the key {%s}", e.message, i)
                        )
                        null
                    } as JSONObject?
                    if (entry != null) {
                        instruments.add(
                            AttributeMap.fromJson(
                                entry.toString(),
                                apiResponse.objectFactory,
                                InstrumentModel::class.java
                            )
                        )
                    }
                }
            }
            apiResponse.instruments = instruments
        }

        // The casts require type, title and logoUrl to be strings and priority to be a number;
        // subTitle and accountId may be absent. Priority is truncated to an Int.
        val extractedInstruments = instruments
            .map { instrumentModel ->
                Instrument(
                    type = instrumentModel.get("type") as String,
                    title = instrumentModel.get("title") as String,
                    subTitle = instrumentModel.get("subTitle") as String?,
                    logoUrl = instrumentModel.get("logoUrl") as String,
                    accountId = instrumentModel.get("accountId") as String?,
                    isAvailable = instrumentModel.isAvailable(),
                    priority = (instrumentModel.get("priority") as Number).toInt()
                )
            }.toMutableList()

        // When the extra eligibility check is needed, handleAppCommRequired sends the ready
        // callback; otherwise it is sent here with appCommRequiredForOCP false.
        if (isAppCommRequired(extractedInstruments, apiResponse))
            handleAppCommRequired(apiResponse, extractedInstruments)
        else {
            Logger.debug(TAG, "app comm not required", null)
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.SUCCESS,
                extractedInstruments,
                appCommRequiredForOCP = false
            )
        }

        // Sent after the ready callback in both branches, because this response means consent is
        // already granted.
        sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_GRANTED)
    }

    internal suspend fun handleAppCommRequired(
        apiResponse: ApiResponse?,
        extractedInstruments: List<Instrument>?
    ) {
        // Nulls become an empty response and an empty list, so the request and the callback still
        // happen.
        val apiResponse = apiResponse ?: ApiResponse(objectFactory)
        val extractedInstruments = extractedInstruments.orEmpty()
        Logger.debug(TAG, "app comm required", null)
        // Missing values default to an empty id and 0, the same defaults that isAppCommRequired
        // uses.
        val entityId: String = apiResponse.getAdditionalData().get(
            "subEntityId"
        ) as String? ?: ""

        val amountToCheck: Int = apiResponse.getAdditionalData().get(
            "amountToCheck"
        ) as Int? ?: 0

        val ocpEligibility = OcpEligibility(
            objectFactory,
            entityId,
            amountToCheck
        )
        // Suspends until ContinuationCallback resumes with the eligibility response string, which
        // is then handed to OcpEligibility.isOcpPayPossible.
        val ocpResponse = suspendCoroutine<String?> {
            SdkManager.execute(
                objectFactory,
                ocpEligibility,
                ContinuationCallback(it)
            )
        }
        val isOcpPayPossible = OcpEligibility.isOcpPayPossible(ocpResponse)

        Logger.debug(TAG, "isOcpPayPossible = $isOcpPayPossible", null)

        // Eligibility can only switch ONE_CLICK_PAY instruments to available; when not eligible
        // the list is passed on unchanged, never set to unavailable.
        val updatedInstrumentList =
            if (isOcpPayPossible) {
                extractedInstruments.map { instrument ->
                    if (instrument.type == INSTRUMENT_TYPE_OCP) {
                        Logger.debug(TAG, "update OCP instrument", null)
                        instrument.updateAvailability(true)
                    }
                    else instrument
                }
            } else extractedInstruments

        sendInstrumentsReadyCallback(
            InstrumentsResultCode.SUCCESS,
            updatedInstrumentList,
            appCommRequiredForOCP = true
        )
    }

    /**
     * All four conditions must hold: not the simulator, amountToCheck above 0, a non-blank
     * subEntityId, and a one-click instrument in the list. Example: amountToCheck 0 returns false,
     * so processSavedInstruments reports SUCCESS with appCommRequiredForOCP false.
     */
    private fun isAppCommRequired(extractedInstruments: List<Instrument>, apiResponse: ApiResponse) : Boolean = !SdkManager.isSimulator(objectFactory) &&
                                (apiResponse.getAdditionalData().get("amountToCheck") as Int? ?: 0) > 0 &&
                                !(apiResponse.getAdditionalData().get(
            "subEntityId"
        ) as String?).isNullOrBlank() &&
                                PhonePeInstrumentHelper.isOneClickInstrumentPresent(
                                    extractedInstruments
                                )
}
