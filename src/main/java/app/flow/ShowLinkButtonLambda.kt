/*
 * Tells the account's userAccountProvider to show the link button; nothing else happens.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount

class ShowLinkButtonLambda(
    val account: PhonePeUserAccount
) {
    suspend fun invoke() {
        account.userAccountProvider.showLinkButton()
    }
}
