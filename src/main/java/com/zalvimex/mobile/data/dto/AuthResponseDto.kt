/*
 * Pairs an access token, read from the access_token key, with its user.
 */
package com.zalvimex.mobile.data.dto

import com.google.gson.annotations.SerializedName

data class AuthResponseDto(
    @SerializedName("access_token")
    val accessToken: String,
    val user: UserDto,
)
