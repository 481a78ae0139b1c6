/*
 * Names a budget label by id and name, with an optional color.
 */
package com.zalvimex.mobile.data.dto

data class BudgetLabelRefDto(
    val id: String,
    val name: String,
    val color: String?,
)
