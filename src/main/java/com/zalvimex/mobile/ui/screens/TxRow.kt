package com.zalvimex.mobile.ui.screens

import com.zalvimex.mobile.data.dto.TransactionWithDetailsDto
import com.zalvimex.mobile.data.dto.TransferDto

/** A row that holds either a transaction or a transfer. */
sealed class TxRow {
  data class Tx(val t: TransactionWithDetailsDto) : TxRow()

  data class Tf(val t: TransferDto) : TxRow()
}
