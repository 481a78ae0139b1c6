/*
 * Invoking an instance writes an Edit target wrapping its captured budget into the shared editor
 * state, replacing any earlier target.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.data.dto.BudgetWithActualDto

class EditBudgetAction(
    private val budget: BudgetWithActualDto,
    private val editorTarget: MutableState<BudgetEditorTarget?>,
) : () -> Unit {
    override fun invoke() {
        editorTarget.value = BudgetEditorTarget.Edit(budget)
    }
}
