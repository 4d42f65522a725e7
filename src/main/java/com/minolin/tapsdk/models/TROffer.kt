/*
 * Wraps an optional offer event decoded from the "offer_event" JSON key.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TROffer(
    @SerialName("offer_event") val offerEvent: TROfferEvent? = null,
)
