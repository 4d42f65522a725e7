/*
 * Describes one quick question serialized by kotlinx.serialization, each property bound to its
 * snake_case JSON key; only the rating scale size and the user answer may be null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickQuestionsDataPayloadQuestion(
    @SerialName("question_identifier")
    val questionIdentifier: String,
    @SerialName("question_text")
    val questionText: String,
    @SerialName("question_type")
    val questionType: String,
    @SerialName("rating_scale_size")
    val ratingScaleSize: Int?,
    @SerialName("user_answer")
    val userAnswer: UserAnswer?,
)
