/*
 * Sends a create-category request for the target ledger. On a successful response it closes the
 * category dialog and passes the screen's list states to refreshLists. On failure it leaves the
 * dialog open and writes an error message into listActionError.
 */
package com.zalvimex.mobile.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.CreateCategoryRequest
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import kotlinx.coroutines.CoroutineScope

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun createLedgerCategory(
    container: AppContainer, name: String, targetLedger: LedgerDto, type: String, desc: String,
    ctx: Context, categoryDialog: MutableState<MgmtDialog?>, dashboardLedger: LedgerDto?, scope: CoroutineScope,
    accounts: MutableState<List<AccountDto>>, labels: MutableState<List<LabelWithUsageCountDto>>,
    categories: MutableState<List<CategoryDto>>, members: MutableState<List<LedgerMemberDto>>,
    listActionError: MutableState<String>,
) {
    // The name is trimmed, so "  Food " is sent as "Food", and a blank description such as "   "
    // is sent as null.
    val response = container.apiClient.service().createCategory(
        CreateCategoryRequest(
            name = name.trim(),
            ledgerId = targetLedger.id,
            type = type,
            description = desc.ifBlank { null },
        ),
    )
    if (response.isSuccessful) {
        categoryDialog.value = null
        refreshLists(dashboardLedger, scope, container, ctx, accounts, labels, categories, members, listActionError)
    } else {
        // Shows at most the first 200 characters of the server's error body, and falls back to the
        // localized create-failed string when the response has no error body.
        listActionError.value =
            response.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_entity_create_failed)
    }
}
