/*
 * Carries an abandon modal's optional texts and destructive-action number for serialized
 * configuration.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let missing keys decode, and three properties map snake_case keys.
 */
@Serializable
data class AbandonModal(
    val title: String? = null,
    val message: String? = null,
    @SerialName("action_title")
    val actionTitle: String? = null,
    @SerialName("dismiss_title")
    val dismissTitle: String? = null,
    @SerialName("action_destructive")
    val actionDestructive: Int? = null,
)
