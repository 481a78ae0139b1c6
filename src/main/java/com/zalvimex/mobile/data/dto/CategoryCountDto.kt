/*
 * Holds the number of transactions counted for one category.
 */
package com.zalvimex.mobile.data.dto

data class CategoryCountDto(
    val transactions: Int
)
