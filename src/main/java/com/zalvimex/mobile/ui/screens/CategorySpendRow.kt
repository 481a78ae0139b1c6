package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.ui.theme.Red600
import com.zalvimex.mobile.ui.theme.Slate200
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.theme.Slate800
import com.zalvimex.mobile.ui.util.formatMoney

/**
 * One category of the statistics list: name and total, the number of transactions with the share
 * of all categorized spending, and a bar of that share ([pct], 0 to 1).
 */
@Composable
fun CategorySpendRow(row: CatSpend, totalExpense: Double, pct: Float) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(row.category.name, color = Slate800, maxLines = 1, modifier = Modifier.weight(1f))
            Text(formatMoney(row.total), color = Red600)
        }
        Text(
            pluralStringResource(R.plurals.transaction_count_label, row.count, row.count) +
                if (totalExpense > 0) " · ${(pct * 100).toInt()} %" else "",
            color = Slate500,
            style = MaterialTheme.typography.labelSmall,
        )
        LinearProgressIndicator(
            progress = { pct },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = Red600,
            trackColor = Slate200,
        )
    }
}
