package com.zalvimex.mobile.ui.screens

import com.zalvimex.mobile.data.dto.BudgetWithActualDto

/** What the budget editor is editing: a new budget or an existing one. */
sealed class BudgetEditorTarget {
    /**
     * Data object: one shared instance, so any two Create targets compare equal.
     */
    data object Create : BudgetEditorTarget()
    data class Edit(val budget: BudgetWithActualDto) : BudgetEditorTarget()
}
