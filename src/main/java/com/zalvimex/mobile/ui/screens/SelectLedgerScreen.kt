/*
 * Shows a ledger picker that reads the ledger list and the current ledger from the AppViewModel
 * state, and asks the view model to switch ledgers when a row is tapped. While a switch runs, the
 * tapped row shows a spinner and ignores further taps. When the callback reports success, the
 * screen calls onBack. The current ledger gets a heavier title style and a check mark.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalvimex.mobile.R
import com.zalvimex.mobile.ui.theme.Slate600
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

@Composable
fun SelectLedgerScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen on every state emission, so the list and check mark
    // follow the view model without a manual refresh.
    val state by vm.state.collectAsState()
    val ledgers = state.ledgers
    val current = state.currentLedger
    // Id of the ledger whose switch is still in progress
    var pendingId by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow calls onBack directly, which is the same exit a successful switch
            // takes.
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) }
            Text(stringResource(R.string.select_ledger_title), style = MaterialTheme.typography.titleLarge)
        }
        if (ledgers.isEmpty()) {
            Text(stringResource(R.string.select_ledger_empty), modifier = Modifier.padding(16.dp), color = Slate600)
        } else {
            LazyColumn {
                // Keying rows by ledger id keeps each row's identity stable when the list changes
                // or reorders.
                items(ledgers, key = { it.id }) { ledger ->
                    val isCurrent = current?.id == ledger.id
                    val isPending = pendingId == ledger.id
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isPending) {
                                // Setting pendingId before the call disables this row and shows
                                // its spinner. Only one id is held, so tapping another row
                                // mid-switch moves the spinner there. The first callback to return
                                // then clears it.
                                pendingId = ledger.id
                                vm.switchLedger(ledger.id) { ok ->
                                    pendingId = null
                                    // On failure the spinner clears and the screen stays open, so
                                    // another ledger can be tried.
                                    if (ok) onBack()
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            ledger.name,
                            modifier = Modifier.weight(1f),
                            style = if (isCurrent) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
                        )
                        // The spinner takes precedence, so a pending row that is also current
                        // shows no check mark.
                        if (isPending) {
                            CircularProgressIndicator(Modifier.padding(4.dp))
                        } else if (isCurrent) {
                            Icon(
                                Icons.Outlined.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }
        }
    }
}
