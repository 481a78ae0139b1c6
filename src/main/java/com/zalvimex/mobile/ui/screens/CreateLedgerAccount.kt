package com.zalvimex.mobile.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.CreateAccountRequest
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import kotlinx.coroutines.CoroutineScope

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun createLedgerAccount(
    container: AppContainer, name: String, targetLedger: LedgerDto, type: String, balance: String,
    ctx: Context, accountDialog: MutableState<MgmtDialog?>, dashboardLedger: LedgerDto?, scope: CoroutineScope,
    accounts: MutableState<List<AccountDto>>, labels: MutableState<List<LabelWithUsageCountDto>>,
    categories: MutableState<List<CategoryDto>>, members: MutableState<List<LedgerMemberDto>>,
    listActionError: MutableState<String>,
) {
    // The opening balance is 0 when the field does not hold a number.
    val response = container.apiClient.service().createAccount(
        CreateAccountRequest(
            name = name.trim(),
            type = type,
            ledgerId = targetLedger.id,
            balance = balance.trim().toDoubleOrNull() ?: 0.0,
        ),
    )
    if (response.isSuccessful) {
        // As with categories, the dialog stays open after a failure.
        accountDialog.value = null
        refreshLists(dashboardLedger, scope, container, ctx, accounts, labels, categories, members, listActionError)
    } else {
        listActionError.value =
            response.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_entity_create_failed)
    }
}
