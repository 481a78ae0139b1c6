package com.zalvimex.mobile.ui.screens

import com.zalvimex.mobile.data.dto.TransactionWithDetailsDto
import com.zalvimex.mobile.data.dto.TransferDto

/** One row in the Activity list — a transaction or a transfer. */
sealed class ActivityRow {
    /**
     * Data class, so rows wrapping equal DTOs compare equal.
     */
    data class Tx(val t: TransactionWithDetailsDto) : ActivityRow()
    data class Tf(val t: TransferDto) : ActivityRow()
}
