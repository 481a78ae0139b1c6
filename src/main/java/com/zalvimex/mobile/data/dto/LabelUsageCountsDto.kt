/*
 * Holds a label's transaction and transfer counts, each declared with default zero.
 */
package com.zalvimex.mobile.data.dto

data class LabelUsageCountsDto(val transactions: Int = 0, val transfers: Int = 0)
