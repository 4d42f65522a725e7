/*
 * Holds one survey payload as a kotlinx.serialization data class, mapping snake_case JSON keys to
 * these camelCase properties for decoding and encoding.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only complete and target_audience accept JSON null; the other keys need non-null values, and
 * each target_audience entry is a map of string keys to string values.
 */
@Serializable
data class QQPayload(
    @SerialName("survey_identifier")
    val surveyIdentifier: String,
    @SerialName("app_name")
    val appName: String,
    @SerialName("api_token")
    val apiToken: String,
    @SerialName("sdk_version")
    val sdkVersion: String,
    @SerialName("platform")
    val platform: String,
    @SerialName("placement_tag")
    val placementTag: String,
    @SerialName("user_identifier")
    val userIdentifier: String,
    @SerialName("user_locale")
    val userLocale: String,
    @SerialName("seen_at")
    val seenAt: String,
    @SerialName("complete")
    val complete: Complete?,
    @SerialName("questions")
    val questions: List<Question>,
    @SerialName("target_audience")
    val targetAudience: Array<Map<String, String>>?
)
