package com.zalvimex.mobile.data.dto

/** Source or destination account of a transfer; type tells savings accounts apart. */
data class TransferAccountDto(val name: String, val type: String)
