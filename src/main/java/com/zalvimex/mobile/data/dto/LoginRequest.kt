/*
 * Holds an email and a password; data-class equality compares both.
 */
package com.zalvimex.mobile.data.dto

data class LoginRequest(
    val email: String,
    val password: String,
)
