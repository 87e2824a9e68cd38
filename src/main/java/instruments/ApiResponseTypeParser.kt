/*
 * Turns a reply's type name into its ordinal, so SAVED_INSTRUMENTS gives 1; the match is
 * case-sensitive.
 */
package instruments

enum class ApiResponseType {
    CONSENT_NOT_GRANTED,
    SAVED_INSTRUMENTS,
    UNEXPECTED
}

object ApiResponseTypeParser {
    /** The ordinal of the response type; an unknown type throws IllegalArgumentException. */
    fun parse(type: String): Int = ApiResponseType.valueOf(type).ordinal
}
