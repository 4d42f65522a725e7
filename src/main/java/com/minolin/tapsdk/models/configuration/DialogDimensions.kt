/*
 * Serializable dialog height; required, since it has no default value.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class DialogDimensions(val height: Float) {
    companion object
}
