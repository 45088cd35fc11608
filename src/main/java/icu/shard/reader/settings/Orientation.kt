/*
 * Screen orientation choices for reading; Settings defaults to LANDSCAPE.
 */
package icu.shard.reader.settings

enum class Orientation { LANDSCAPE, PORTRAIT, AUTO }
