/*
 * One process-wide flag, false at start and changed only through setActive. A screen that sets it
 * true must clear it when it leaves, or banners stay suppressed.
 */
package app.call.common.download

/**
 * Whether a screen that shows incoming messages itself is in front; NotifyBanner then shows no
 * new-message banner over it. A screen sets it with [setActive] while it is shown (no screen in the
 * program does so yet, so message banners are always allowed).
 */
object MainLabelAdapter {

    /**
     * Volatile so a value set on one thread is seen by readers on others.
     */
    @Volatile
    private var active = false

    @JvmStatic
    fun isActive(): Boolean = active

    @JvmStatic
    fun setActive(active: Boolean) {
        this.active = active
    }
}
