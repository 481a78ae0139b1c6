/*
 * Wraps a transaction list that may be null rather than empty.
 */
package com.zalvimex.mobile.data.dto

data class TransactionsListResponse(
    val transactions: List<TransactionWithDetailsDto>?
)
