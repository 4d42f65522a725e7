/*
 * Holds up to five key/value string parameters for a placement and turns them into a JSONObject.
 * Each parameter is built through the nested Builder, which validates the key and value before
 * construction. addParameter enforces the count limit. fromMap runs every map entry through that
 * same builder and addParameter into a fresh instance. toJson flattens the list through an
 * intermediate HashMap.
 */
package com.minolin.tapsdk.models

import java.io.Serializable
import org.json.JSONObject

class PlacementCustomParameters
    : Serializable {

    // Only addParameter appends to this list, so its size never exceeds MAX_PASS_VALUES; it may
    // still hold the same key twice.
    private val parameterList = mutableListOf<PlacementParameter>()

    data class PlacementParameter(
        val key: String,
        val value: String
    ) {
        class Builder {

            private var key: String? = null
            private var value: String? = null

            fun key(key: String): Builder {
                this.key = key
                return this
            }

            fun value(value: String): Builder {
                this.value = value
                return this
            }

            @Throws(PlacementCustomParametersException::class)
            fun build(): PlacementParameter {
                // Runs first so the non-null assertions below cannot fail; an unset key or value
                // throws the custom exception instead.
                validatePlacementPassValues()
                return PlacementParameter(
                    key = key!!,
                    value = value!!
                )
            }

            @Throws(PlacementCustomParametersException::class)
            private fun validatePlacementPassValues() {
                // A key must be set and non-empty; a whitespace-only key such as " " still passes.
                key?.let { key ->
                    if (key.isEmpty()) throw PlacementCustomParametersException("The parameter key size can't be zero")
                } ?: throw PlacementCustomParametersException("The parameter key can't be null")
                // A value may be empty but at most MAX_VALUE_LENGTH characters long: 256 passes
                // and 257 throws.
                value?.let { value ->
                    if (value.length > MAX_VALUE_LENGTH) throw PlacementCustomParametersException(
                        "The parameter value length should be less than $MAX_VALUE_LENGTH characters"
                    )
                } ?: throw PlacementCustomParametersException("The parameter value can't be null")
            }
        }
    }

    /**
     * Convert a map of custom parameters to a PlacementCustomParameter class
     * @param map: a map of parameters
     * @return A PlacementCustomParameters object
     */
    @Throws(PlacementCustomParametersException::class)
    fun fromMap(map: Map<String, String>): PlacementCustomParameters {
        // A six-entry map fails here, before any builder runs; otherwise addParameter would throw
        // only on the sixth add.
        if(map.size > MAX_PASS_VALUES) {
            throw PlacementCustomParametersException(String.format("The maximum number of parameters is %d", MAX_PASS_VALUES))
        }
        // Builds a new instance; the receiver's own list is neither read nor changed.
        return PlacementCustomParameters().apply {
            // An invalid entry throws mid-loop, and the partly filled instance is dropped along
            // with it.
            map.forEach {
                this.addParameter(
                    PlacementParameter
                        .Builder()
                        .key(it.key)
                        .value(it.value)
                        .build()
                )
            }
        }
    }

    /***
     * Convert the parameters into a json object
     * @return object with the parameters
     */
    fun toJson(): JSONObject = JSONObject(toMap())

    private fun toMap(): HashMap<String, String> {
        val customParameters: HashMap<String, String> = hashMapOf()
        // When two parameters share a key, the later one wins, so the JSON can have fewer entries
        // than the list.
        parameterList.forEach {
            customParameters[it.key] = it.value
        }
        return customParameters
    }

    /**
     * Add a special parameter to a placement config. Only up to 5 parameters can be added.
     * @param parameter
     * @throws PlacementCustomParametersException
     */
    @Throws(PlacementCustomParametersException::class)
    fun addParameter(parameter: PlacementParameter) {
        // With five parameters stored, the sixth call throws and the list is left unchanged.
        if (parameterList.size >= MAX_PASS_VALUES) {
            throw PlacementCustomParametersException(String.format("Maximum number of parameters exceeded (%d)", MAX_PASS_VALUES))
        }
        parameterList.add(parameter)
    }

    class PlacementCustomParametersException(message: String) : Exception(message)

    companion object {

        /**
         * Shared by fromMap and addParameter as the parameter count limit.
         */
        const val MAX_PASS_VALUES = 5
        const val MAX_VALUE_LENGTH = 256
    }
}
