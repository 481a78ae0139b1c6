/*
 * Chooses account IDs to preselect: one for transactions, and a source and destination for
 * transfers, where the source follows the transaction rule and the destination avoids the source.
 */
package com.zalvimex.mobile.util

import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.LedgerAccountDefaultsDto

internal fun pickDefaultTransactionAccount(
    accounts: List<AccountDto>,
    preferredId: String?,
): String? {
    if (accounts.isEmpty()) return null
    if (preferredId != null && accounts.any { it.id == preferredId }) {
        return preferredId
    }
    return accounts.firstOrNull()?.id
}

internal fun pickDefaultTransferAccounts(
    accounts: List<AccountDto>,
    defaults: LedgerAccountDefaultsDto?,
): Pair<String?, String?> {
    if (accounts.isEmpty()) return null to null

    // An unset transfer-source default falls back to the transaction default, used only if it
    // names a listed account.
    val defaultFrom = defaults?.defaultTransferSourceAccountId
        ?: defaults?.defaultTransactionAccountId
    val source = pickDefaultTransactionAccount(accounts, defaultFrom)
    val defaultTo = defaults?.defaultTransferDestinationAccountId
    val destination =
        if (defaultTo != null && accounts.any { it.id == defaultTo } && defaultTo != source) {
            defaultTo
        } else {
            // With only account a, source is a and destination null; with a and b, destination is
            // b.
            accounts.firstOrNull { it.id != source }?.id ?: accounts.getOrNull(1)?.id
        }
    return source to destination
}
