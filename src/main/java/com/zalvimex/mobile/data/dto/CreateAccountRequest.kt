/*
 * Request body for creating an account in a ledger, with the starting balance defaulting to zero.
 */
package com.zalvimex.mobile.data.dto

data class CreateAccountRequest(
    val name: String,
    val type: String,
    val ledgerId: String,
    val balance: Double = 0.0
)
