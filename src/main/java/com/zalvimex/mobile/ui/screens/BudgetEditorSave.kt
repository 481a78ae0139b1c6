/*
 * Sends the budget editor's form to the API, updating an existing budget for Edit or creating one
 * with kind and period start for Create. Failures go to formErrorState and success runs onSaved.
 * savingState is cleared in finally but never set here, so any true value comes from the caller.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.LedgerDto
import com.google.gson.Gson

suspend fun budgetEditorSave(
    container: AppContainer,
    target: BudgetEditorTarget,
    ledger: LedgerDto,
    gson: Gson,
    ctx: Context,
    onSaved: () -> Unit,
    periodStartYmd: String,
    amount: Double,
    kindState: MutableState<String>,
    nameState: MutableState<String>,
    selectedLabelIdsState: MutableState<Set<String>>,
    selectedCategoryIdsState: MutableState<Set<String>>,
    targetAccountIdState: MutableState<String?>,
    formErrorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    try {
        val api = container.apiClient.service()
        when (target) {
            is BudgetEditorTarget.Edit -> {
                val b = target.budget
                // Edit bodies leave out kind, period and target account. categoryIds is sent only
                // when the stored budget's kind is BY_CATEGORY, which uses the budget's own kind
                // rather than kindState.
                val body = buildMap<String, Any?> {
                    put("maxAmount", amount)
                    // A blank name becomes null, so "  " gives null and "Food " gives "Food". The
                    // key stays in the map with a null value.
                    put("name", nameState.value.trim().takeIf { it.isNotBlank() })
                    put("labelIds", selectedLabelIdsState.value.toList())
                    if (b.kind == "BY_CATEGORY") {
                        put("categoryIds", selectedCategoryIdsState.value.toList())
                    }
                }
                val res = api.updateBudget(ledger.id, b.id, body)
                if (!res.isSuccessful) {
                    formErrorState.value = parseApiError(gson, res.errorBody()) ?: ctx.getString(R.string.budgets_save_failed)
                } else {
                    onSaved()
                }
            }
            is BudgetEditorTarget.Create -> {
                val body = buildMap<String, Any?> {
                    put("kind", kindState.value)
                    put("periodStart", periodStartYmd)
                    put("maxAmount", amount)
                    put("name", nameState.value.trim().takeIf { it.isNotBlank() })
                    put("labelIds", selectedLabelIdsState.value.toList())
                    // Category budgets carry category ids; all other kinds target an account.
                    if (kindState.value == "BY_CATEGORY") {
                        put("categoryIds", selectedCategoryIdsState.value.toList())
                    } else {
                        // If no account was picked, the map holds null for targetAccountId.
                        put("targetAccountId", targetAccountIdState.value)
                    }
                }
                val res = api.createBudget(ledger.id, body)
                if (!res.isSuccessful) {
                    formErrorState.value = parseApiError(gson, res.errorBody()) ?: ctx.getString(R.string.budgets_create_failed)
                } else {
                    onSaved()
                }
            }
        }
    } catch (e: Exception) {
        // A thrown exception shows its own message, falling back to the save-failed text for both
        // Edit and Create.
        formErrorState.value = e.message ?: ctx.getString(R.string.budgets_save_failed)
    } finally {
        savingState.value = false
    }
}
