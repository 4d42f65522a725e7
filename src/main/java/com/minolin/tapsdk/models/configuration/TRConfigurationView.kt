/*
 * Optional view settings decoded by kotlinx.serialization; a missing key leaves its property null.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationView(
    val white: Float? = null,
    val alpha: Float? = null,
    @SerialName("allows_touch_passthrough")
    val allowsTouchPassthrough: Int? = null,
    @SerialName("presentation_style")
    val presentationStyle: String? = null,
    @SerialName("animate_modal_presentation")
    val animateModalPresentation: Int? = null,
) {
    companion object
}
