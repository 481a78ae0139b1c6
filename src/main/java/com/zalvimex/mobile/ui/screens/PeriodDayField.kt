/*
 * Dropdown field for the ledger's period start day. The anchor shows the current day, and the menu
 * items come from PeriodDayFieldMenuContent, which is given the change callback and the expanded
 * state. PeriodDayFieldItemText renders one day as plain text.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.zalvimex.mobile.R

/** Read-only field for the ledger's period start day, chosen from a menu of days 1 to 31. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PeriodDayField(value: Int, onValueChange: (Int) -> Unit, modifier: Modifier = Modifier) {
  // Kept as a MutableState object rather than a delegated var, because the same object is handed
  // to the menu content.
  val expanded = remember { mutableStateOf(false) }
  ExposedDropdownMenuBox(
    expanded = expanded.value,
    onExpandedChange = { expanded.value = it },
    modifier = modifier,
  ) {
    // Displays value as given; this field does no range check of its own.
    OutlinedTextField(
      value = value.toString(),
      onValueChange = {},
      readOnly = true,
      label = { Text(stringResource(R.string.ledger_period_start_day)) },
      trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
      modifier = Modifier.menuAnchor().fillMaxWidth(),
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
      with(PeriodDayFieldMenuContent(onValueChange, expanded)) { Content() }
    }
  }
}

@Composable
internal fun PeriodDayFieldItemText(day: Int) {
  Text(day.toString())
}
