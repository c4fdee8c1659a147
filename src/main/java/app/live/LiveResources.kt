/*
 * Holds only type aliases, so it adds no code or resources of its own.
 */
package app.live

import me.obvenia.obvenia.R

/*
 * The live area reads colours and styles through these names; each stands for the R class of
 * that resource type.
 */
typealias LiveColors = R.color
typealias LiveStyles = R.style
