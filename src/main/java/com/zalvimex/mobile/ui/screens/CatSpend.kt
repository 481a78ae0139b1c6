/*
 * Pairs one category with a Double total and an Int count.
 */
package com.zalvimex.mobile.ui.screens

import com.zalvimex.mobile.data.dto.CategoryDto

/**
 * Being a data class, equality compares all three fields.
 */
data class CatSpend(val category: CategoryDto, val total: Double, val count: Int)
