/*
 * A callback pair for the start and the end of a frame animation.
 */
package app.imageurl

/**
 * Hears when an [AnimatedList] view starts and ends its frame animation.
 */
interface AnimationListener {
    fun onAnimationStart()
    fun onAnimationEnd()
}
