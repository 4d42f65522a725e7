/*
 * Immutable value pairing a message string with a class name string.
 */
package com.minolin.tapsdk

data class SdkEventDetail(
    val message: String,
    val className: String
)
