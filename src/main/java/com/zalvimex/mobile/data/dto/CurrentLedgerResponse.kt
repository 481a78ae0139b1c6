/*
 * Wraps a single current ledger id, which the type allows to be null.
 */
package com.zalvimex.mobile.data.dto

data class CurrentLedgerResponse(
    val currentLedgerId: String?
)
