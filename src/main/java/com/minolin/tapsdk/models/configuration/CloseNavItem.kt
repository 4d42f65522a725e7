/*
 * Serializable optional title, left null when the input omits it.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CloseNavItem(val title: String? = null) {
    companion object
}
