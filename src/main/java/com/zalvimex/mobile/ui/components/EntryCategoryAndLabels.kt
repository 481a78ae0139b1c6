/*
 * Renders an entry's category name and its labels as coloured pills. Each pill gets its colour
 * from parseLabelColor, which turns a hex string into a Compose Color, or null so the pill falls
 * back to grey.
 */
package com.zalvimex.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.data.dto.EntryLabelRefDto
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.theme.Slate600

/**
 * The category name followed by the entry's labels as pills. Draws nothing when there is neither.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EntryCategoryAndLabels(
    categoryName: String?,
    labels: List<EntryLabelRefDto>?,
    modifier: Modifier = Modifier,
) {
    val list = labels.orEmpty()
    // A blank category name counts as absent, so a blank name with no labels still draws no
    // FlowRow.
    if (categoryName.isNullOrBlank() && list.isEmpty()) return
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (!categoryName.isNullOrBlank()) {
            Text(categoryName, color = Slate600, style = MaterialTheme.typography.labelSmall)
        }
        list.forEach { EntryLabelPill(it.name, it.color) }
    }
}

/**
 * A label's name on a pale pill of its colour ("#RRGGBB" or "#AARRGGBB"); grey when the colour is
 * absent or does not parse.
 */
@Composable
fun EntryLabelPill(
    name: String,
    color: String?,
    modifier: Modifier = Modifier,
) {
    // One colour draws both the text and, at 15% alpha, the pill behind it.
    val c = parseLabelColor(color) ?: Slate500
    Text(
        name,
        color = c,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(c.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Six hex digits get full opacity ORed in, so "#1E88E5" gives 0xFF1E88E5. Eight digits are read as
 * ARGB as written. Other lengths and non-hex text give null; null input returns null before
 * trimming.
 */
internal fun parseLabelColor(raw: String?): Color? {
    val hex = raw?.trim()?.removePrefix("#") ?: return null
    val v = hex.toLongOrNull(16) ?: return null
    return when (hex.length) {
        6 -> Color(0xFF000000 or v)
        8 -> Color(v)
        else -> null
    }
}
