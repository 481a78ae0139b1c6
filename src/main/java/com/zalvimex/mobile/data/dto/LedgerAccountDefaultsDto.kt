/*
 * Holds one user's default account ids within a ledger for transactions and transfers, each
 * optional.
 */
package com.zalvimex.mobile.data.dto

data class LedgerAccountDefaultsDto(
    val userId: String,
    val ledgerId: String,
    val defaultTransactionAccountId: String? = null,
    val defaultTransferSourceAccountId: String? = null,
    val defaultTransferDestinationAccountId: String? = null,
)
