/*
 * Groups moved users under one time string, and gives each MovedUser an identity based on its
 * userId alone. The custom equals and hashCode replace the generated data-class versions. As a
 * result, collection lookups and deduplication treat two entries with the same id as one user,
 * even when their names or other fields differ.
 */
package me.zennerel.model.data.discovery

data class MovedUserGroup(var time: String? = null,
                          var users: ArrayList<MovedUser>? = null) {

    data class MovedUser(var userId: Int = 0,
                         var name: String? = null,
                         var avatar: String? = null,
                         var gender: Int = 0,
                         var motto: String? = null,
                         var constellation: String? = null,
                         var isNew: Boolean = false,
                         var isReply: Boolean = false) {

        // Users are considered equal when their ids match
        override fun equals(other: Any?): Boolean {
            // A null or any object that is not a MovedUser gives false.
            return (other as? MovedUser)?.run {
                userId == this@MovedUser.userId
            } ?: false
        }

        override fun hashCode(): Int {
            var result = userId
            result = 31 * result + name.hashCode()
            result = 31 * result + avatar.hashCode()
            result = 31 * result + gender
            result = 31 * result + motto.hashCode()
            result = 31 * result + constellation.hashCode()
            result = 31 * result + isNew.hashCode()
            result = 31 * result + isReply.hashCode()
            // Returning userId keeps hashes equal whenever equals reports true.
            return userId
        }
    }

}
