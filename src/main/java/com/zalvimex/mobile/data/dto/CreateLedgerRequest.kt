/*
 * Holds a new ledger's name, with an optional description and period start day.
 */
package com.zalvimex.mobile.data.dto

data class CreateLedgerRequest(
    val name: String,
    val description: String? = null,
    val periodStartDay: Int? = null
)
