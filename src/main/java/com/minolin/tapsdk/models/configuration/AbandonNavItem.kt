/*
 * Deserializable optional title plus abandon modal, read from key abandon_modal; missing fields
 * become null.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbandonNavItem(
    val title: String? = null,
    @SerialName("abandon_modal") val abandonModal: AbandonModal? = null,
) {
    companion object
}
