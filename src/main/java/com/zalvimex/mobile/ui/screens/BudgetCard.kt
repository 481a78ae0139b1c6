/*
 * Draws one BudgetWithActualDto as a card with no state of its own. Every value shown is read
 * straight from the DTO, amounts go through formatMoney, labels reuse EntryLabelPill, and taps go
 * back to the caller through onEdit and onDelete.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.ui.components.EntryLabelPill
import com.zalvimex.mobile.ui.theme.Emerald600
import com.zalvimex.mobile.ui.theme.Red600
import com.zalvimex.mobile.ui.theme.Slate200
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.util.formatMoney

/**
 * One budget: name, kind, planned against actual, its categories or target account and its labels.
 * A locked budget shows a hint in place of the edit and delete buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BudgetCard(
    budget: BudgetWithActualDto,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null or blank name falls back to the untitled string. The weight gives the
                // name the row's free width, which pushes the kind badge to the right edge.
                Text(
                    budget.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.budgets_untitled),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Only the exact string "BY_CATEGORY" gets the category badge; any other kind
                // value, including one in different case, is shown as an account budget.
                Text(
                    if (budget.kind == "BY_CATEGORY") {
                        stringResource(R.string.budgets_kind_badge_category)
                    } else {
                        stringResource(R.string.budgets_kind_badge_account)
                    },
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Slate200)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
            Text(
                stringResource(R.string.budgets_planned_actual, formatMoney(budget.plannedAmount), formatMoney(budget.actualAmount)),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The over-plan state is the DTO's overPlan flag as given; the card does not compare
            // planned and actual itself, so text and colour follow that flag alone.
            Text(
                if (budget.overPlan) stringResource(R.string.budgets_over_plan) else stringResource(R.string.budgets_under_plan),
                color = if (budget.overPlan) Red600 else Emerald600,
                style = MaterialTheme.typography.bodySmall,
            )
            // The same kind test picks the detail line: category names joined with ", " for
            // category budgets, otherwise the target account's name, or an empty name when
            // targetAccount is null.
            Text(
                if (budget.kind == "BY_CATEGORY") {
                    stringResource(R.string.budgets_categories_line, budget.categories.joinToString(", ") { it.name })
                } else {
                    stringResource(R.string.budgets_target_account_line, budget.targetAccount?.name ?: "")
                },
                style = MaterialTheme.typography.bodySmall,
                color = Slate500,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Skipping the FlowRow for label-less budgets also skips its top padding.
            if (budget.labels.isNotEmpty()) {
                FlowRow(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    budget.labels.forEach { EntryLabelPill(it.name, it.color) }
                }
            }
            // Locked budgets get only the hint, so neither callback can be reached from the card.
            if (budget.isLocked) {
                Text(
                    stringResource(R.string.budgets_locked_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = Slate500,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onEdit) { Text(stringResource(R.string.budgets_edit)) }
                    TextButton(onClick = onDelete) { Text(stringResource(R.string.budgets_delete)) }
                }
            }
        }
    }
}
