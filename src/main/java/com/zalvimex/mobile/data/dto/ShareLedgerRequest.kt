/*
 * Wraps a single email string; equality and hashing use it alone.
 */
package com.zalvimex.mobile.data.dto

data class ShareLedgerRequest(val email: String)
