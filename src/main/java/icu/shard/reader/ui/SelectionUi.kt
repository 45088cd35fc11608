package icu.shard.reader.ui

/**
 * Text shown by the selection view and the start of its current word.
 */
data class SelectionUi(
  val text: String,
  /** Char offset of the *current* (active) word's first char. */
  val wordStart: Int,
)
