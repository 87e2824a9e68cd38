/*
 * Tells the account's userAccountProvider that consent was given, with no tracking event.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class ConsentGivenLambda(
    val account: PhonePeUserAccount
) {
    suspend fun invoke() {
        account.userAccountProvider.onConsentGiven()
    }
}
