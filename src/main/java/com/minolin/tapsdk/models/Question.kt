/*
 * Serializable question record whose @SerialName annotations map snake_case JSON keys onto
 * camelCase properties; userAnswer is nullable, so a question can carry no answer.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Question(
    @SerialName("question_identifier")
    val questionIdentifier: String,
    @SerialName("question_text")
    val questionText: String,
    @SerialName("question_type")
    val questionType: String,
    @SerialName("user_answer")
    val userAnswer: UserAnswer?
)
