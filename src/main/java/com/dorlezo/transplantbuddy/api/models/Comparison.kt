/*
 * Lists the filter comparisons, each mapped by Gson's SerializedName to the suffix written when it
 * is serialized; ComparisonAction evaluates them locally.
 */
package com.dorlezo.transplantbuddy.api.models

import com.google.gson.annotations.SerializedName

enum class Comparison {
    @SerializedName("__gt")
    FILTER_COMPARISON_GREATER_THAN,

    @SerializedName("__gte")
    FILTER_COMPARISON_GREATER_THAN_EQUAL,

    @SerializedName("__lt")
    FILTER_COMPARISON_LESS_THAN,

    @SerializedName("__lte")
    FILTER_COMPARISON_LESS_THAN_EQUAL,

    @SerializedName("")
    FILTER_COMPARISON_EQUAL
}
