/*
 * Adapts a section-select callback into a no-argument action fixed to one index.
 */
package icu.shard.reader.ui

internal class SelectSectionAction(
    private val onSelectSection: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelectSection(index)
}
