/*
 * Pieces the budget editor sheet composes: five text labels and a close icon, each rendering one
 * string resource, plus an account dropdown. The dropdown extends ExposedDropdownMenuBoxScope, so
 * it must be called inside an ExposedDropdownMenuBox, and it edits the caller's targetAccountId
 * and accountMenu holders directly instead of reporting through callbacks.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.BudgetWithActualDto

// Small parts of the budget editor sheet.

@Composable
internal fun budgetEditorCloseIcon() {
    // The close icon reuses the back content description, so accessibility services announce it as
    // back.
    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.content_desc_back))
}

@Composable
internal fun budgetEditorChipCategoryLabel() {
    Text(stringResource(R.string.budgets_kind_category))
}

@Composable
internal fun budgetEditorChipAccountLabel() {
    Text(stringResource(R.string.budgets_kind_account))
}

@Composable
internal fun budgetEditorNameLabel() {
    Text(stringResource(R.string.budgets_field_name_optional))
}

@Composable
internal fun budgetEditorMaxAmountLabel() {
    Text(stringResource(R.string.budgets_field_planned_amount))
}

@Composable
internal fun budgetEditorCancelLabel() {
    Text(stringResource(R.string.editor_cancel))
}

/**
 * The target account field and its menu. An edited budget keeps its account: the field is then
 * disabled and shows the budget's account name when the account list lacks it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.budgetEditorAccountMenu(
    accounts: List<AccountDto>,
    editBudget: BudgetWithActualDto?,
    targetAccountId: MutableState<String?>,
    accountMenu: MutableState<Boolean>,
) {
    // The account list wins over the edited budget: a selected id found in accounts shows that
    // account's name. With no match and no edited budget the value stays empty, so the placeholder
    // shows.
    val selectedName = accounts.firstOrNull { it.id == targetAccountId.value }?.name
        ?: editBudget?.targetAccount?.name
        ?: ""
    // onValueChange does nothing because the text is never typed; a choice is made only in the
    // menu. The anchor is disabled together with the field, so an edited budget's menu cannot
    // open.
    OutlinedTextField(
        value = selectedName,
        onValueChange = {},
        readOnly = true,
        enabled = editBudget == null,
        placeholder = { Text(stringResource(R.string.budgets_select_account)) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = accountMenu.value) },
        singleLine = true,
        modifier = Modifier
            .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = editBudget == null)
            .fillMaxWidth()
            .padding(top = 6.dp),
    )
    ExposedDropdownMenu(
        expanded = accountMenu.value,
        onDismissRequest = { accountMenu.value = false },
    ) {
        for (a in accounts) {
            // A click stores the account's id, not its name, and closes the menu in the same step.
            DropdownMenuItem(
                text = { Text(a.name) },
                onClick = {
                    targetAccountId.value = a.id
                    accountMenu.value = false
                },
            )
        }
    }
}
