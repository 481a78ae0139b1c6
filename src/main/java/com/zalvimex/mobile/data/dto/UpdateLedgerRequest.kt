/*
 * Holds optional name, description and period start day, each null by default.
 */
package com.zalvimex.mobile.data.dto

data class UpdateLedgerRequest(
    val name: String? = null,
    val description: String? = null,
    val periodStartDay: Int? = null
)
