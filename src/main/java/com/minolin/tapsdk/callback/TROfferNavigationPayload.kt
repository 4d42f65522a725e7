/*
 * Serializable payload holding an optional offer URL, read from the offer_url key.
 */
package com.minolin.tapsdk.callback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TROfferNavigationPayload(
    @SerialName("offer_url")
    val offerUrl: String? = null,
)
