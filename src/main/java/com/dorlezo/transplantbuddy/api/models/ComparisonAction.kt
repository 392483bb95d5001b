/*
 * Evaluates a Comparison on two values of one Comparable type, returning whether value1 stands in
 * that relation to value2.
 */
package com.dorlezo.transplantbuddy.api.models

class ComparisonAction {
    companion object {
        fun <T : Comparable<T>> compare(comparison: Comparison,
                                        value1: T, value2: T)
                : Boolean = when (comparison) {
            Comparison.FILTER_COMPARISON_GREATER_THAN ->
                value1 > value2

            Comparison.FILTER_COMPARISON_GREATER_THAN_EQUAL ->
                value1 >= value2

            Comparison.FILTER_COMPARISON_LESS_THAN ->
                value1 < value2

            Comparison.FILTER_COMPARISON_LESS_THAN_EQUAL ->
                value1 <= value2

            // Uses equals rather than compareTo, so values comparing as zero may still count as
            // unequal.
            Comparison.FILTER_COMPARISON_EQUAL ->
                value1 == value2
        }
    }
}
