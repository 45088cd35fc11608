/*
 * Carries an import outcome: the stored document's metadata, or a failure message.
 */
package icu.shard.reader.docs

sealed interface ImportResult {
    data class Ok(val document: DocumentMeta): ImportResult
    data class Failed(val message: String): ImportResult
}
