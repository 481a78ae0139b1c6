package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads accounts, labels and categories (with usage counts) and members of [ledger] in [scope].
 * Without a ledger nothing is loaded; a failure leaves the lists as they were and sets [error].
 */
internal fun refreshLists(
    ledger: LedgerDto?,
    scope: CoroutineScope,
    container: AppContainer,
    ctx: Context,
    accounts: MutableState<List<AccountDto>>,
    labels: MutableState<List<LabelWithUsageCountDto>>,
    categories: MutableState<List<CategoryDto>>,
    members: MutableState<List<LedgerMemberDto>>,
    error: MutableState<String>,
) {
    val l = ledger ?: return
    scope.launch {
        try {
            val api = container.apiClient.service()
            accounts.value = api.getAccounts(l.id)
            labels.value = api.getLabels(l.id, includeUsageCount = true)
            categories.value = api.getCategories(l.id, includeUsageCount = true)
            members.value = api.getLedgerMembers(l.id)
            error.value = ""
        } catch (_: Exception) {
            error.value = ctx.getString(R.string.ledger_mgmt_could_not_refresh)
        }
    }
}
