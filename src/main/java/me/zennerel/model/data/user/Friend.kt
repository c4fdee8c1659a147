/*
 * Holds one friend's profile and relationship as received. isAdded and clickable live in the class
 * body, so equals, hashCode and copy() ignore them. A copy therefore starts with isAdded false and
 * clickable true.
 */
package me.zennerel.model.data.user

/**
 * A friend as synced from the server and cached in the contacts table. syncId is the sync
 * cursor; isAdded and clickable are local (the friend pickers).
 */
data class Friend(
    var userId: Int = 0,
    var syncId: Long = 0,
    var name: String? = null,
    var note: String? = null,
    var avatar: String? = null,
    var gender: Int = 0,
    var motto: String? = null,
    var birthday: String? = null,
    var constellation: String? = null,
    var countryCode: String? = null,
    var province: String? = null,
    var city: String? = null,
    var price: String? = null,
    var callPrice: Int = 0,
    var callDuration: Int = 0,
    var moneyPaid: Int = 0,
    var loginTime: String? = null,
    var relationship: Int = 0
) {
    var isAdded: Boolean = false
    /**
     * Defaults to true, so a friend stays clickable until a picker turns it off.
     */
    var clickable: Boolean = true
}
