package me.zennerel.model.data.call

/** The anonymous call settings; the app reads none of them. */
class AnonycallSettings
