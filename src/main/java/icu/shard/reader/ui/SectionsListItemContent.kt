/*
 * Renders one section row of a lazy list from its index and casts the item to SectionMeta. Both
 * the selection and the saved value are looked up by the index itself, not by any field of the
 * section.
 */
package icu.shard.reader.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import icu.shard.reader.docs.DocumentProgress
import icu.shard.reader.docs.DocumentsUiState
import icu.shard.reader.docs.SectionMeta

class SectionsListItemContent(
    private val items: List<Any?>,
    private val state: DocumentsUiState,
    private val reading: DocumentProgress?,
    private val onSelectSection: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val section =
            items[index] as
                SectionMeta
        val selected = index == state.selectedSection
        // When there is no reading progress, the saved value is 0.
        val saved = reading?.indexOf(index) ?: 0
        // Keyed on the callback and the index, so the same action object survives recompositions
        // until either one changes.
        val select = remember(onSelectSection, index) { SelectSectionAction(onSelectSection, index) }
        SectionRow(
            meta = section,
            selected = selected,
            saved = saved,
            onClick = select,
        )
    }
}
