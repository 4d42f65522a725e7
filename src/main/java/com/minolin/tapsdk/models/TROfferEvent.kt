/*
 * Models one offer event decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still decode; times remain unparsed strings.
 */
@Serializable
data class TROfferEvent(
    val id: Int? = null,
    @SerialName("event_type") val eventType: String? = null,
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("end_time") val endTime: String? = null,
    val tag: String? = null,
    val identifier: String? = null,
    @SerialName("placement_type") val placementType: String? = null,
    @SerialName("offer_event_configuration") val offerEventConfiguration: OfferEventConfiguration? = null
)
