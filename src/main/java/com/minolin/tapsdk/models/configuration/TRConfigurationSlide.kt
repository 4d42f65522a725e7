/*
 * Optional slide settings decoded by kotlinx.serialization; snake_case keys map to properties, and
 * absent keys leave them null.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationSlide(
    @SerialName("offset_y")
    val offsetY: Double? = null,
    @SerialName("time_interval")
    val timeInterval: Double? = null,
    val direction: Int? = null,
) {
    companion object
}
