/*
 * Holds an optional image string, null when its key is absent.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class RefreshNavItem(
    val image: String? = null
)
