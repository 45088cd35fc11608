/*
 * The two ways reading can advance; Settings defaults to MANUAL.
 */
package icu.shard.reader.settings

enum class AdvanceMode { AUTOMATIC, MANUAL }
