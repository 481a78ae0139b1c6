/*
 * Carries optional account ids for default transactions and for transfer source and destination.
 */
package com.zalvimex.mobile.data.dto

data class UpdateLedgerAccountDefaultsRequest(
    val defaultTransactionAccountId: String? = null,
    val defaultTransferSourceAccountId: String? = null,
    val defaultTransferDestinationAccountId: String? = null
)
