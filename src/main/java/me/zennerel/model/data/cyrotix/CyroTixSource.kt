/*
 * value is the Int stored in CyroTixCd.source and CyroTixHomepage.source.
 */
package me.zennerel.model.data.cyrotix

/** Where a playlist comes from. */
enum class CyroTixSource(val value: Int) {
    MUSIC_163(1),
    MUSIC_QQ(2);
}
