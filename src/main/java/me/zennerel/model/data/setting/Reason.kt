package me.zennerel.model.data.setting

data class Reason(var desc: String = "", var textId: Int = 0, var isReport: Boolean = false)
