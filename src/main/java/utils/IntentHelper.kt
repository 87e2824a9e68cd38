/*
 * Package lookups for the payment app: whether a package is installed, which package name to use,
 * and which activities handle an intent.
 */
package utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import core.ObjectFactory
import core.SdkManager

object IntentHelper {
    const val PAYMENT_APP_PACKAGE_NAME = "com.valdano.payapp"
    const val PAYMENT_APP_SIMULATOR_PACKAGE_NAME = "com.valdano.payapp.simulator"

    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun getPhonePePackageName(objectFactory: ObjectFactory): String =
        if (SdkManager.isSimulator(objectFactory)) PAYMENT_APP_SIMULATOR_PACKAGE_NAME else PAYMENT_APP_PACKAGE_NAME

    fun queryIntentActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo>? =
        ObjectFactory.appContext.packageManager.queryIntentActivities(intent, 0)
}
