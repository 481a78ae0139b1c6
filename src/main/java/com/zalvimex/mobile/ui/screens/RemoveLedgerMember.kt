/*
 * Removes a member from a ledger and closes the dialog whatever the result. On success it clears
 * both share messages and reloads the member list into ledgerMembers.
 */
package com.zalvimex.mobile.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import com.zalvimex.mobile.data.dto.RemoveLedgerMemberRequest

@SuppressLint("LocalContextGetResourceValueCall")
internal suspend fun removeLedgerMember(
    container: AppContainer,
    ledger: LedgerDto,
    member: LedgerMemberDto,
    ctx: Context,
    dialog: MutableState<MgmtDialog?>,
    shareSuccess: MutableState<String?>,
    shareError: MutableState<String?>,
    ledgerMembers: MutableState<List<LedgerMemberDto>>,
) {
    val response = container.apiClient.service().removeLedgerMember(
        ledger.id,
        RemoveLedgerMemberRequest(member.userId),
    )
    dialog.value = null
    if (!response.isSuccessful) {
        // On failure the message comes from parseLedgerApiError, with the delete-failed string as
        // its default, and the member list is left unchanged.
        shareError.value = parseLedgerApiError(response, ctx.getString(R.string.ledger_entity_delete_failed))
        return
    }
    shareSuccess.value = null
    shareError.value = null
    // If reloading the member list fails, drop the removed member from the local list instead.
    val fresh = try {
        container.apiClient.service().getLedgerMembers(ledger.id)
    } catch (_: Exception) {
        // For example, with members A, B and C and B removed, the list becomes A and C.
        ledgerMembers.value.filterNot { it.userId == member.userId }
    }
    ledgerMembers.value = fresh
}
