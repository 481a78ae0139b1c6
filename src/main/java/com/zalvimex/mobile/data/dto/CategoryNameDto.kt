package com.zalvimex.mobile.data.dto

/** The category of an entry, as nested in transaction and transfer responses. */
data class CategoryNameDto(val name: String)
