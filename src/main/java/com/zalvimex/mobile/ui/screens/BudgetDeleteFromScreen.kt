/*
 * Deletes one budget through the API and updates screen state to match. The working flag is set
 * before the call and reset in finally. A failed response or a thrown exception writes a message
 * to errorState. Success clears the delete target and reloads budgets and summary for the period.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.BudgetsSummaryDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.domain.TimePeriod
import com.google.gson.Gson

suspend fun deleteBudgetFromScreen(
    container: AppContainer,
    ledger: LedgerDto,
    toDelete: BudgetWithActualDto,
    gson: Gson,
    ctx: Context,
    period: TimePeriod,
    deleteWorkingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    deleteTargetState: MutableState<BudgetWithActualDto?>,
    budgetsState: MutableState<List<BudgetWithActualDto>>,
    summaryState: MutableState<BudgetsSummaryDto?>,
) {
    deleteWorkingState.value = true
    try {
        val api = container.apiClient.service()
        val res = api.deleteBudget(ledger.id, toDelete.id)
        if (!res.isSuccessful) {
            // A message parsed from the error body is used when there is one; otherwise the
            // localized delete-failed text is shown.
            errorState.value = parseApiError(gson, res.errorBody()) ?: ctx.getString(R.string.budgets_delete_failed)
        } else {
            // The target is cleared only after the server accepts the delete, so on failure it
            // stays set.
            deleteTargetState.value = null
            reloadBudgets(container, budgetsState, summaryState, ledger, period)
        }
    } catch (e: Exception) {
        errorState.value = e.message ?: ctx.getString(R.string.budgets_delete_failed)
    } finally {
        deleteWorkingState.value = false
    }
}
