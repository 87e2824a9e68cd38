/*
 * Names four of the provider's callbacks; onConsentNotGiven has no constant.
 */
package utils

enum class MerchantCallback {
    ON_INSTRUMENTS_READY,
    SHOW_LINK_BUTTON,
    HIDE_LINK_BUTTON,
    ON_CONSENT_GIVEN
}
