/*
 * Models a serializable configuration whose sections all default to null, so JSON that leaves any
 * of them out still decodes.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only navigationBar is renamed, to the key navigation_bar; the other properties use their own
 * names as keys.
 */
@Serializable
data class TRConfiguration(
    @SerialName("navigation_bar")
    val navigationBar: TRConfigurationNavBar? = null,
    val webview: TRConfigurationWebView? = null,
    val view: TRConfigurationView? = null,
    val error: String? = null,
    val animation: TRConfigurationAnimation? = null
)
