/*
 * Serializable web view settings; every field is optional and defaults to null.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationWebView(
    val frame: Frame? = null,
    val layer: Layer? = null,
    val scrolling: Int? = null
)
