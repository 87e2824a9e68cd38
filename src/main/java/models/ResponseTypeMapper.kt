/*
 * Only the upper bound is clamped: 7 becomes 2, while a negative ordinal passes through unchanged.
 */
package models

import instruments.ApiResponseType

object ResponseTypeMapper {
    /** 0 consent not granted, 1 saved instruments, 2 unexpected; a later ordinal lands on the last type. */
    fun ordinal(responseType: Int): Int = responseType.coerceAtMost(ApiResponseType.entries.lastIndex)
}
