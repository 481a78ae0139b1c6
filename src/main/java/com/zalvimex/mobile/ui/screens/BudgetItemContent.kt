/*
 * Renders one budget row of a lazy list as a composable item lambda taking the list scope and an
 * index. It looks the budget up by index and hands it to BudgetCard with edit and delete callbacks
 * built from that item and the shared editor and delete target states.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalvimex.mobile.data.dto.BudgetWithActualDto

class BudgetItemContent(
    private val items: List<BudgetWithActualDto>,
    private val editorTarget: MutableState<BudgetEditorTarget?>,
    private val deleteTarget: MutableState<BudgetWithActualDto?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val budgetItem = items[i]
        // Callbacks are remembered per budget item
        val onEdit: () -> Unit = remember(budgetItem) { EditBudgetAction(budgetItem, editorTarget) }
        // Keys compare by equals, so an equal budget keeps the same callback instances across
        // recompositions.
        val onDelete: () -> Unit = remember(budgetItem) { DeleteBudgetAction(budgetItem, deleteTarget) }
        BudgetCard(budgetItem, onEdit, onDelete)
    }
}
