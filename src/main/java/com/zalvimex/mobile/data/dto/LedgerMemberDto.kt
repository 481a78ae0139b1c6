/*
 * Links a user to a ledger, with a role string.
 */
package com.zalvimex.mobile.data.dto

data class LedgerMemberDto(val id: String, val userId: String, val ledgerId: String, val role: String)
