/*
 * Holds an optional slide setting, which is null when the key is absent.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationAnimation(
    val slide: TRConfigurationSlide? = null
)
