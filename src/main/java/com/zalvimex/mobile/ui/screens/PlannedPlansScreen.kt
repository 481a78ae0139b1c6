/*
 * Shows the planned plans of the currently selected ledger and lets the user open one or start a
 * new one. The screen reads the ledger and a refresh counter from the view model's state, and a
 * keyed effect fetches the list through the app container's API client whenever the ledger, the
 * counter or the archive toggle changes. The fetched list and a loading flag live in remembered
 * local state, which chooses between a spinner, an empty message and a lazy list of rows. Row taps
 * and the new-plan button only call the callbacks passed in.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.PlannedPlanDto
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.util.formatMoney
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import kotlinx.coroutines.CancellationException

@Composable
fun PlannedPlansScreen(
    vm: AppViewModel,
    onNewPlan: () -> Unit,
    onEditPlan: (String) -> Unit,
) {
    val state by vm.state.collectAsState()
    val ledger = state.currentLedger
    val container = LocalAppContainer.current

    // These use remember rather than saved state, so the list, flag and toggle reset whenever the
    // screen leaves composition.
    var loading by remember { mutableStateOf(false) }
    var plans by remember { mutableStateOf<List<PlannedPlanDto>>(emptyList()) }
    var includeInactive by remember { mutableStateOf(false) }

    // Any key change cancels the running fetch and starts a new one, and bumping
    // contentRefreshGeneration forces a reload for the same ledger and toggle.
    LaunchedEffect(ledger?.id, state.contentRefreshGeneration, includeInactive) {
        // With no ledger nothing is fetched and the old list stays in state, but the early return
        // below hides it.
        if (ledger == null) return@LaunchedEffect
        loading = true
        try {
            plans = container.apiClient.service().getPlannedPlans(ledger.id, includeInactive).plans
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            plans = emptyList()
        } finally {
            loading = false
        }
    }

    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = stringResource(R.string.plans_title), style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.plans_intro),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(12.dp))

        if (ledger == null) {
            Text(stringResource(R.string.plans_select_ledger), modifier = Modifier.padding(top = 8.dp))
            // Leaving the column early means neither the new-plan button nor the list appears
            // until a ledger is chosen.
            return@Column
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The checkbox and its label flip the same flag, which is an effect key, so each
                // toggle refetches with or without inactive plans.
                Checkbox(checked = includeInactive, onCheckedChange = { includeInactive = it })
                Text(
                    text = stringResource(R.string.plans_archive),
                    modifier = Modifier.clickable { includeInactive = !includeInactive },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Button(
            onClick = onNewPlan,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 12.dp),
        ) {
            Text(stringResource(R.string.plans_new_cta))
        }

        // The spinner replaces the whole list during every reload, including refreshes of a list
        // that already has plans.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
        } else if (plans.isEmpty()) {
            Text(stringResource(R.string.plans_empty), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
        } else {
            LazyColumn {
                // Keying by plan id keeps each row's identity across reloads, and ids must be
                // unique because LazyColumn rejects duplicate keys.
                items(plans.size, key = { plans[it].id }) { idx ->
                    val plan = plans[idx]
                    PlanRow(plan, onClick = { onEditPlan(plan.id) })
                }
            }
        }
    }
}

/**
 * Name (with the inactive mark for a plan that has ended), kind and amount; a tap opens the editor.
 */
@Composable
private fun PlanRow(plan: PlannedPlanDto, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name and kind the leftover width, so the amount stays at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Row {
                Text(plan.name, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                if (!plan.isActive) {
                    Spacer(modifier = Modifier.width(4.dp))
                    // The spacer provides the gap, so whitespace around the resource text is
                    // trimmed.
                    Text(stringResource(R.string.plans_inactive_suffix).trim(), color = Slate500, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Text(
                stringResource(if (plan.planType == PLAN_TYPE_TRANSFER) R.string.plans_kind_transfer else R.string.plans_kind_transaction),
                color = Slate500,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(formatMoney(plan.amount), style = MaterialTheme.typography.bodyMedium)
    }
}
