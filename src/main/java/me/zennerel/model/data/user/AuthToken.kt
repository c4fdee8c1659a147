package me.zennerel.model.data.user

/** The OAuth tokens the login calls return (field names as the server sends them). */
data class AuthToken(
    var token_type: String? = null,
    var access_token: String? = null,
    var refresh_token: String? = null
)
