/*
 * Mixes a string's hash with a seed and a multiplier: (initial + hashCode) * prime.
 */
package com.minolin.tapsdk.models;

public final class HashCalculator {
    public static int calculate(final String hashable, final int initial, final int prime) {
        // The int arithmetic wraps on overflow, and a null hashable throws NullPointerException.
        return (initial + hashable.hashCode()) * prime;
    }
}
