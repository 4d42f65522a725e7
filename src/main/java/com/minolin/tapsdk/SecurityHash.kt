/*
 * Serializable holder for three optional strings, each mapped to its snake_case JSON key and
 * defaulting to null when that key is absent.
 */
package com.minolin.tapsdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SecurityHash(
    @SerialName("placement_tag") val placementTag: String? = null,
    @SerialName("sec_token") val token: String? = null,
    @SerialName("sec_timestamp") val timestamp: String? = null
)
