/*
 * Supplies the confirm label in a row, showing the localized saving text instead of confirmLabel
 * while savingState is true and recomposing when that flag changes.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zalvimex.mobile.R

@Composable
fun RowScope.BudgetEditorConfirmButton(
    confirmLabel: String,
    savingState: MutableState<Boolean>,
) {
    Text(
        if (savingState.value) {
            stringResource(R.string.budgets_saving)
        } else {
            confirmLabel
        },
    )
}
