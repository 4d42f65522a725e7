/*
 * Lists the payout kinds, each with a serial name and an integer code; the codes are not
 * contiguous, so code 2 and codes 4 to 8 map to nothing.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PayoutTypes(val value: Int) {
    @SerialName("profile_reward")
    PROFILE_REWARD(0),

    @SerialName("partial_payout")
    PARTIAL_PAYOUT(1),

    @SerialName("full_payout")
    FULL_PAYOUT(3),

    @SerialName("quick_questions_payout")
    QUICK_QUESTIONS_PAYOUT(9);

    companion object {
        /**
         * Linear search over all entries, returning null for any unlisted code; for example, 2
         * gives null.
         */
        fun fromInt(value: Int) = PayoutTypes.values().find { it.value == value }
    }
}
