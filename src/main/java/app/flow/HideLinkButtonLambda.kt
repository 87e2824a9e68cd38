/*
 * Asks the account's userAccountProvider to hide the link button for the given reason, with no
 * other side effects.
 */
package app.flow

import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

class HideLinkButtonLambda(
    val account: PhonePeUserAccount,
    val reason: LinkButtonHideReason
) {
    suspend fun invoke() {
        account.userAccountProvider.hideLinkButton(reason)
    }
}
