/*
 * Process-wide in-memory switch for moments, false until something sets it.
 */
package app.moments

object MomentsFeatureFlags {
    @JvmStatic
    var enabled: Boolean = false
}
