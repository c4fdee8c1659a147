/*
 * Type aliases only; LiveStyleIds and StyleIds name the same style class, and LiveRes names the
 * colour class, so either style alias can be used.
 */
package app.live.core

import me.obvenia.obvenia.R

/*
 * The live area reads its resource ids through these names; each stands for the R class of that
 * resource type, so every id aapt generates is there.
 */
typealias LiveIds = R.id
typealias LayoutIds = R.layout
typealias DrawableIds = R.drawable
typealias StringIds = R.string
typealias LiveDimenIds = R.dimen
typealias LiveStyleIds = R.style
typealias StyleIds = R.style
typealias LiveRes = R.color
