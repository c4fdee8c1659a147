package me.zennerel.model.data.lark

/** The lark game settings; the app reads none of them. */
class LarkSettings
