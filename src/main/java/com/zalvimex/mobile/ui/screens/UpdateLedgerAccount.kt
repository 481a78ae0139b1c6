/*
 * Sends an account's edited name, type and balance to the API. When the server accepts the update,
 * it closes the account dialog and starts a reload of the ledger's lists through refreshLists. A
 * rejected update shows the server's message instead.
 */
package com.zalvimex.mobile.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import com.zalvimex.mobile.data.dto.UpdateAccountRequest
import kotlinx.coroutines.CoroutineScope

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun updateLedgerAccount(
    container: AppContainer, target: AccountDto, name: String, type: String, balance: String, ctx: Context,
    accountDialog: MutableState<MgmtDialog?>, dashboardLedger: LedgerDto?, scope: CoroutineScope,
    accounts: MutableState<List<AccountDto>>, labels: MutableState<List<LabelWithUsageCountDto>>,
    categories: MutableState<List<CategoryDto>>, members: MutableState<List<LedgerMemberDto>>,
    listActionError: MutableState<String>,
) {
    // A balance field that does not hold a number leaves the opening balance unchanged.
    val response = container.apiClient.service().updateAccount(
        target.id,
        UpdateAccountRequest(
            name = name.trim(),
            type = type,
            balance = balance.trim().toDoubleOrNull(),
        ),
    )
    // Only the HTTP status is checked; a call that throws before any response reaches the caller
    // uncaught.
    if (response.isSuccessful) {
        accountDialog.value = null
        // The reload is launched in scope and not awaited, and it clears listActionError once it
        // succeeds.
        refreshLists(dashboardLedger, scope, container, ctx, accounts, labels, categories, members, listActionError)
    } else {
        // The dialog stays open; a 500-character error body shows as its first 200 characters.
        listActionError.value =
            response.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_dialog_update_failed)
    }
}
