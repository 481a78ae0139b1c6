/*
 * Sends a label's edited name, color and description to the API. On success it closes the label
 * dialog and launches refreshLists for the dashboard ledger. On an error status it shows up to 200
 * characters of the error body, or a fallback text.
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
import com.zalvimex.mobile.data.dto.UpdateLabelRequest
import kotlinx.coroutines.CoroutineScope

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun updateLedgerLabel(
    container: AppContainer, target: LabelWithUsageCountDto, name: String, color: String, desc: String,
    ctx: Context, labelDialog: MutableState<MgmtDialog?>, dashboardLedger: LedgerDto?, scope: CoroutineScope,
    accounts: MutableState<List<AccountDto>>, labels: MutableState<List<LabelWithUsageCountDto>>,
    categories: MutableState<List<CategoryDto>>, members: MutableState<List<LedgerMemberDto>>,
    listActionError: MutableState<String>,
) {
    // Name and color are trimmed but the description is not, so a description of " note " keeps
    // its spaces; a blank color or description is sent as null.
    val response = container.apiClient.service().updateLabel(
        target.id,
        UpdateLabelRequest(
            name = name.trim(),
            color = color.trim().ifBlank { null },
            description = desc.ifBlank { null },
        ),
    )
    // A thrown call is not caught here.
    if (response.isSuccessful) {
        labelDialog.value = null
        refreshLists(dashboardLedger, scope, container, ctx, accounts, labels, categories, members, listActionError)
    } else {
        listActionError.value =
            response.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_dialog_update_failed)
    }
}
