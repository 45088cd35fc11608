/*
 * Enumerates the three axis choices: none, horizontal or vertical.
 */
package icu.shard.reader.ui

internal enum class Axis { NONE, HORIZONTAL, VERTICAL }
