/*
 * Holds a progress value together with its maximum.
 */
package com.dorlezo.transplantbuddy.my_data.data_flow

data class Progress(val value: Int, val maxValue: Int)
