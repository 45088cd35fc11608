/*
 * Immutable value that pairs a text string with an integer base.
 */
package icu.shard.reader.rsvp

data class SelectionWindow(val text: String, val base: Int)
