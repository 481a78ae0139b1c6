package com.zalvimex.mobile.data.dto

/** The account of an entry, as nested in transaction responses. */
data class AccountNameDto(val name: String)
