/*
 * Declares an internal interface with no members, so implementing it adds no behavior.
 */
package app.im.greeting

internal interface EmptyMarker
