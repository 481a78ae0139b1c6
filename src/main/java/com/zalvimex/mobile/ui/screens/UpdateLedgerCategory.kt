/*
 * Sends an update to an existing category's name, description and type. Only on a successful
 * response does it close the category dialog and call refreshLists with the screen's list states.
 * Otherwise the dialog stays open and listActionError receives the message.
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
import com.zalvimex.mobile.data.dto.UpdateCategoryRequest
import kotlinx.coroutines.CoroutineScope

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun updateLedgerCategory(
    container: AppContainer, target: CategoryDto, name: String, type: String, ctx: Context, categoryDialog: MutableState<MgmtDialog?>, dashboardLedger: LedgerDto?, scope: CoroutineScope, accounts: MutableState<List<AccountDto>>, labels: MutableState<List<LabelWithUsageCountDto>>, categories: MutableState<List<CategoryDto>>, members: MutableState<List<LedgerMemberDto>>, listActionError: MutableState<String>, desc: String
) {
    // Trimming and blank-to-null handling work as in creation, so a description of "  " is sent as
    // null and " Rent " is sent as "Rent".
    val response = container.apiClient.service().updateCategory(
        target.id,
        UpdateCategoryRequest(
            name = name.trim(),
            description = desc.ifBlank { null },
            type = type,
        ),
    )
    if (response.isSuccessful) {
        categoryDialog.value = null
        refreshLists(dashboardLedger, scope, container, ctx, accounts, labels, categories, members, listActionError)
    } else {
        // Error body text is cut to 200 characters, and the localized update-failed string is used
        // when the response has no error body.
        listActionError.value =
            response.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_dialog_update_failed)
    }
}
