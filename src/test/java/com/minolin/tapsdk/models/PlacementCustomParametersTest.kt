/*
 * Pins the rules of PlacementCustomParameters. Parameters go in through fromMap or addParameter
 * and come out of toJson as one string field per key. The builder refuses a missing or empty key,
 * and a missing value or one longer than 256 characters. At most five parameters are held, and a
 * repeated key keeps the later value.
 */
package com.minolin.tapsdk.models

import com.minolin.tapsdk.models.PlacementCustomParameters.PlacementCustomParametersException
import com.minolin.tapsdk.models.PlacementCustomParameters.PlacementParameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacementCustomParametersTest {

    /**
     * Sets key and value only when they are non-null, so a null argument builds with that field
     * never set and reaches the builder's own check.
     */
    private fun parameter(key: String?, value: String?) =
        PlacementParameter.Builder().apply { key?.let { key(it) }; value?.let { value(it) } }.build()

    @Test
    fun fromMapGivesTheParametersAsJson() {
        val json = PlacementCustomParameters().fromMap(mapOf("level" to "7", "mode" to "hard")).toJson()
        assertEquals("7", json.getString("level"))
        assertEquals("hard", json.getString("mode"))
        assertEquals(2, json.length())
    }

    @Test
    fun builderRejectsMissingOrEmptyKeyAndMissingOrOverlongValue() {
        assertThrows(PlacementCustomParametersException::class.java) { parameter(null, "v") }
        assertThrows(PlacementCustomParametersException::class.java) { parameter("", "v") }
        assertThrows(PlacementCustomParametersException::class.java) { parameter("k", null) }
        // 257 characters throws while exactly 256 passes, so 256 is the longest value allowed.
        assertThrows(PlacementCustomParametersException::class.java) { parameter("k", "x".repeat(257)) }
        assertEquals("x".repeat(256), parameter("k", "x".repeat(256)).value)
    }

    @Test
    fun atMostFiveParameters() {
        val parameters = PlacementCustomParameters()
        repeat(5) { parameters.addParameter(parameter("k$it", "v")) }
        // The sixth distinct key throws, whether added one at a time or passed to fromMap as a
        // six-entry map.
        assertThrows(PlacementCustomParametersException::class.java) { parameters.addParameter(parameter("k5", "v")) }
        val six = (0..5).associate { "k$it" to "v" }
        assertThrows(PlacementCustomParametersException::class.java) { PlacementCustomParameters().fromMap(six) }
    }

    @Test
    fun aRepeatedKeyKeepsTheLaterValue() {
        val parameters = PlacementCustomParameters()
        parameters.addParameter(parameter("k", "first"))
        parameters.addParameter(parameter("k", "second"))
        assertEquals("second", parameters.toJson().getString("k"))
    }
}
