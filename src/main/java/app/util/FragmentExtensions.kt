/*
 * Converts dp to pixels for a fragment, giving 0 when detached.
 */
package app.util

import androidx.fragment.app.Fragment

fun Fragment.dip(value: Int) = activity?.dip(value) ?: 0
