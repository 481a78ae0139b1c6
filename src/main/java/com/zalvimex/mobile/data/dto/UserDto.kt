/*
 * Holds user id, email, role and string timestamps; only name is nullable.
 */
package com.zalvimex.mobile.data.dto

data class UserDto(
    val id: String,
    val email: String,
    val name: String?,
    val role: String,
    val createdAt: String,
    val updatedAt: String
)
