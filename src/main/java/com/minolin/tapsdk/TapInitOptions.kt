/*
 * Optional user attributes, plus a nullable clearPreviousAttributes flag that defaults to false.
 */
package com.minolin.tapsdk

import java.util.HashMap

data class TapInitOptions(
    val userAttributes: HashMap<String, Any?>? = null,
    val clearPreviousAttributes: Boolean? = false
)
