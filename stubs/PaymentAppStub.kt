// Stand-in for the payment app on the phone, which can't be had here: installs its package into
// Robolectric's package manager with an activity for the link scheme, its app-comm provider and its
// consent screen, for one signed-in user (an account of stubs/accounts.json).
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import network.ApiErrorInfo
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import requests.AppCommRequest

/**
 * Fakes the payment app inside Robolectric. install registers the app's package, an optional
 * view-link activity and the app-comm provider. It also stores the user and the backend URL in
 * shared fields, which the provider's replies and the consent screen read, so install must run
 * first. answerConsent then opens ConsentActivity with the merchant's launched intent and passes
 * the screen's result back to the merchant.
 */
object PaymentAppStub {
    /** The account of the user signed in to the payment app, or null when nobody is. */
    @Volatile var signedInUser: JSONObject? = null
    var backendUrl = ""

    /** Installs the app; with a link scheme, an activity of it takes that scheme's links. */
    fun install(context: Context, packageName: String, linkScheme: String?, user: JSONObject?, backendUrl: String) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
        })
        if (linkScheme != null) {
            val component = ComponentName(packageName, ConsentActivity::class.java.name)
            packageManager.addActivityIfNotPresent(component)
            packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).also {
                it.addDataScheme(linkScheme)
                it.addDataAuthority("linkinstruments", null)
            })
        }
        Robolectric.setupContentProvider(AppCommProvider::class.java, packageName + AppCommRequest.AUTHORITY_SUFFIX)
        signedInUser = user
        this.backendUrl = backendUrl
    }

    /** Opens the consent screen that the merchant launched, lets the user answer, and returns its result. */
    fun answerConsent(merchant: ComponentActivity, approve: Boolean) {
        val launched = shadowOf(merchant).nextStartedActivityForResult.intent
        val consent = Robolectric.buildActivity(ConsentActivity::class.java, Intent(launched)).setup().get()
        if (approve) consent.approve() else consent.refuse()
        shadowOf(merchant).receiveResult(launched, shadowOf(consent).resultCode, shadowOf(consent).resultIntent)
    }
}

/** The app-comm channel: the signed-in user's mapping id, and whether an amount is within their one-click limit. */
class AppCommProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val user = PaymentAppStub.signedInUser
        val reply = JSONObject()
        when (method) {
            "getMappingId" -> reply.putOpt("mappingId", user?.getString("mappingId"))
            "checkOcpEligibility" -> reply.put("ocpPayPossible",
                user != null && extras!!.getInt("amount") <= user.getInt("ocpLimit"))
        }
        return Bundle().also { it.putString(AppCommRequest.REPLY_KEY, reply.toString()) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The consent screen: approval links the signed-in user's account at the backend. */
class ConsentActivity : Activity() {
    fun approve() {
        val user = PaymentAppStub.signedInUser!!
        val reply = ApiErrorInfo.post("${PaymentAppStub.backendUrl}/consent",
            JSONObject().put("mappingId", user.getString("mappingId")).toString())
        if (reply.code == 200) setResult(RESULT_OK, Intent().putExtra("Status", "SUCCESS")) else setResult(RESULT_CANCELED)
        finish()
    }

    fun refuse() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
