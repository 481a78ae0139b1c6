/*
 * Builds the day-of-month dropdown entries: each item reports its day through onValueChange, then
 * writes false into the shared expanded state so the menu closes.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Only the content of the ExposedDropdownMenu; see [PeriodDayField]. */
internal class PeriodDayFieldMenuContent(
  private val onValueChange: (Int) -> Unit,
  private val expanded: MutableState<Boolean>,
) {
  @Composable
  fun ColumnScope.Content() {
    // The list holds 31 entries, days 1 through 31 inclusive.
    for (d in 1..31) {
      DropdownMenuItem(
        text = { PeriodDayFieldItemText(d) },
        onClick = {
          onValueChange(d)
          expanded.value = false
        },
      )
    }
  }
}
