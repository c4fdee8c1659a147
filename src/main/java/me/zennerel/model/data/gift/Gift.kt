/*
 * Describes a gift's price, images, unit labels and display modes, plus mutable combo, position
 * and timing state declared outside the constructor.
 */
package me.zennerel.model.data.gift

data class Gift(var giftId: Int = 0,
                var name: String? = null,
                var price: Int = 0,
                var imageUrl: String? = null,
                var style: Int = 0,
                var mode: Int = 0,
                var unit: Array<String> = emptyArray(),
                var linkUrl: String? = null,
                var amount: Int = 0,
                var actionType: Int = 0,
                var borderUrl: String? = null) {

    /**
     * These body properties are left out of the generated equals, hashCode, toString and copy.
     */
    var comboId: String? = null
    var position: Int = 0
    var tick: Long = 0
    var tickMillisSeconds: String? = null
    var tickSeconds: String? = null
    var timing: Boolean = false
    var comboTotal: Int = 1

}
