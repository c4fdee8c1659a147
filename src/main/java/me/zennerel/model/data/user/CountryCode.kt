package me.zennerel.model.data.user

/** A country and its phone code; search_key is what the country list is searched by. */
data class CountryCode(
    var country: String? = null,
    var p_code: String? = null,
    var search_key: String? = null
)
