/*
 * Deletes a category by its id. On success it passes the list states to refreshLists, and on
 * failure it writes a message into listActionError.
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
import kotlinx.coroutines.CoroutineScope

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun deleteLedgerCategory(container: AppContainer, target: CategoryDto, ctx: Context, categoryDialog: MutableState<MgmtDialog?>, dashboardLedger: LedgerDto?, scope: CoroutineScope, accounts: MutableState<List<AccountDto>>, labels: MutableState<List<LabelWithUsageCountDto>>, categories: MutableState<List<CategoryDto>>, members: MutableState<List<LedgerMemberDto>>, listActionError: MutableState<String>) {
    val response = container.apiClient.service().deleteCategory(target.id)
    // Unlike create and update, the dialog is closed before the outcome is checked, so it is
    // dismissed on failure as well and the error appears only in listActionError.
    categoryDialog.value = null
    if (response.isSuccessful) {
        refreshLists(dashboardLedger, scope, container, ctx, accounts, labels, categories, members, listActionError)
    } else {
        // Server error text is capped at 200 characters, and the localized delete-failed string is
        // used when there is no error body.
        listActionError.value =
            response.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_entity_delete_failed)
    }
}
