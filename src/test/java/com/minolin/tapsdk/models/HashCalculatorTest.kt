/*
 * Checks that calculate adds the seed to the string's hashCode, then multiplies by the prime.
 */
package com.minolin.tapsdk.models

import org.junit.Assert.assertEquals
import org.junit.Test

class HashCalculatorTest {

    @Test
    fun mixesTheStringHashWithSeedAndPrime() {
        // "abc".hashCode() is 96354
        assertEquals((17 + 96354) * 31, HashCalculator.calculate("abc", 17, 31))
    }
}
