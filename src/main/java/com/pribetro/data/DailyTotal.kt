/*
 * Holds one day's summed session minutes, keyed by its date string.
 */
package com.pribetro.data

data class DailyTotal(
    val dateKey: String,
    val total: Int
)
