/*
 * Deletes one label on the server and, if the server accepts it, reloads the screen's lists
 * through refreshLists. If the server refuses, the error goes into the banner state instead.
 */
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

internal suspend fun deleteLabelAndRefresh(
    container: AppContainer,
    label: LabelWithUsageCountDto,
    ctx: Context,
    dialog: MutableState<MgmtDialog?>,
    ledger: LedgerDto,
    scope: CoroutineScope,
    accounts: MutableState<List<AccountDto>>,
    labels: MutableState<List<LabelWithUsageCountDto>>,
    cats: MutableState<List<CategoryDto>>,
    members: MutableState<List<LedgerMemberDto>>,
    banner: MutableState<String>,
) {
    // If this call throws, the exception reaches the caller before the dialog is closed, so the
    // dialog stays open.
    val resp = container.apiClient.service().deleteLabel(label.id)
    // The dialog closes after any answer from the server, success or failure. A failed delete is
    // then reported only through the banner.
    dialog.value = null
    if (resp.isSuccessful) {
        refreshLists(ledger, scope, container, ctx, accounts, labels, cats, members, banner)
    } else {
        // Show at most 200 characters of the server's error body.
        banner.value = resp.errorBody()?.string()?.take(200)
            ?: ctx.getString(R.string.ledger_entity_delete_failed)
    }
}
