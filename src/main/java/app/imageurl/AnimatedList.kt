/*
 * Contract for a list notified of changed index ranges and given an animation listener.
 */
package app.imageurl

interface AnimatedList {
    fun onRangeChanged(indexRange: IntArray, type: Int)
    fun setAnimationListener(listener: AnimationListener)
}
