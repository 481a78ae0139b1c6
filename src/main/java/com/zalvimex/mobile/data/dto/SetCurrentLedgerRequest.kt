/*
 * Wraps a single ledger id, the only field this request carries.
 */
package com.zalvimex.mobile.data.dto

data class SetCurrentLedgerRequest(
    val ledgerId: String
)
