/*
 * Renders delete-button text: the in-progress string while the working flag is true, otherwise the
 * plain delete string.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zalvimex.mobile.R

@Composable
fun RowScope.DeleteButtonLabel(deleteWorking: MutableState<Boolean>) {
    // Reading the flag here recomposes the label whenever it changes.
    val label = if (deleteWorking.value) {
        stringResource(R.string.budgets_deleting)
    } else {
        stringResource(R.string.budgets_delete)
    }
    Text(label)
}
