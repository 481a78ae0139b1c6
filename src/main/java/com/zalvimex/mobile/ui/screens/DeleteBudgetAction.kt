/*
 * Invoking an instance writes its captured budget into the shared delete-target state, replacing
 * any earlier value.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.data.dto.BudgetWithActualDto

class DeleteBudgetAction(
    private val budget: BudgetWithActualDto,
    private val deleteTarget: MutableState<BudgetWithActualDto?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = budget
    }
}
