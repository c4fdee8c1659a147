/*
 * Exception carrying code (default 500), msg and an optional cause.
 */
package me.zennerel.model.exception

class PwError(val code: Int = 500, val msg: String? = "can not get internet response", e: Throwable? = null) : Exception(e)
