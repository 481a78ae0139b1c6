/*
 * Wraps a single userId string; equality and hashing use that value.
 */
package com.zalvimex.mobile.data.dto

data class RemoveLedgerMemberRequest(val userId: String)
