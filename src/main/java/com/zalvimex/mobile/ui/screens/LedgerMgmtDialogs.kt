/*
 * Ledger-management dialogs built from Compose Material 3 pieces: a read-only dropdown field, an
 * add/edit form and a delete confirmation. The form keeps no state of its own. It reads and writes
 * the MutableState objects its caller passes, so the caller reads the edited values when onConfirm
 * fires and decides for itself whether to compose the dialog at all. Optional fields appear only
 * for states that are non-null, in the order type, extra, description, then the error line. The
 * confirm button stays disabled while the name is blank, and neither dialog closes itself on
 * confirm.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zalvimex.mobile.R
import com.zalvimex.mobile.ui.theme.Red600

/** Read-only field whose value is picked from [options] (value to shown text). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MgmtChoiceField(
    label: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The open/closed flag belongs to each field instance and is not saved, so the menu comes back
    // closed after the field leaves composition.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // Shows the text paired with the selected value. With no match (for example an empty
        // selected) the field is blank, and when values repeat the first pair wins.
        OutlinedTextField(
            value = options.firstOrNull { it.first == selected }?.second ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        // Dismissing closes the menu without calling onSelect, so the selection stays as it was.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each pair becomes one item. A tap reports the value, not the shown text, and the
            // field changes only once the caller passes the new selected back in.
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        onSelect(value)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Add/edit dialog of a category, account or label: a name field and, where their states are
 * given, a description, a type and one more field (opening balance or colour).
 */
@Composable
internal fun MgmtFormDialog(
    title: String,
    confirmLabel: String,
    error: String,
    name: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    desc: MutableState<String>? = null,
    type: MutableState<String>? = null,
    typeOptions: List<Pair<String, String>> = emptyList(),
    extra: MutableState<String>? = null,
    extraLabel: String = "",
    extraKeyboard: KeyboardType = KeyboardType.Text,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        // Sized by its own margin: at the platform's default dialog width, fields that fill the
        // width kept the dialog's layout from settling under Robolectric.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(24.dp),
        title = { Text(title) },
        text = {
            Column {
                // The name field is always present. Its text also decides whether confirm is
                // enabled, so a blank or whitespace-only name disables it.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(stringResource(R.string.ledger_field_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // With a type state but the default typeOptions, the menu opens with no items.
                if (type != null) {
                    Spacer(Modifier.height(8.dp))
                    MgmtChoiceField(
                        stringResource(R.string.editor_field_type),
                        typeOptions,
                        type.value,
                        { type.value = it },
                        Modifier.fillMaxWidth(),
                    )
                }
                // The keyboard type only changes the soft keyboard. The value stays raw text, so
                // any number parsing (for an opening balance, say) is the caller's job.
                if (extra != null) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = extra.value,
                        onValueChange = { extra.value = it },
                        label = { Text(extraLabel) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = extraKeyboard),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Not single-line, so a longer description can wrap over several lines.
                if (desc != null) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = desc.value,
                        onValueChange = { desc.value = it },
                        label = { Text(stringResource(R.string.ledger_field_description_optional)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // A failed create or update keeps the dialog open with the error under the fields.
                if (error.isNotEmpty()) {
                    // Shown in the theme's red below whichever fields are present.
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = Red600)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = name.value.isNotBlank()) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.editor_cancel)) }
        },
    )
}

/** Confirmation of a delete or of removing a member. */
@Composable
internal fun MgmtConfirmDialog(
    title: String,
    body: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The confirm button is always labelled with the delete string in red, even when the dialog
    // confirms removing a member. A tap only calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.editor_delete), color = Red600) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.editor_cancel)) }
        },
    )
}
