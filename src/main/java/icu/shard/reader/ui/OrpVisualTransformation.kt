/*
 * Styles a Compose text field's text by passing its plain string and color to annotateAllOrp, and
 * reuses the last result while the string stays the same.
 */
package icu.shard.reader.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class OrpVisualTransformation(private val color: Color) : VisualTransformation {
    private var lastInput: String? = null
    private var lastOutput: AnnotatedString? = null

    override fun filter(text: AnnotatedString): TransformedText {
        // Only the plain string is compared, so input that differs just in styles still returns
        // the cached output.
        if (lastOutput != null && lastInput == text.text) {
            return TransformedText(lastOutput!!, OffsetMapping.Identity)
        }
        val annotated = annotateAllOrp(text.text, color)
        lastInput = text.text
        lastOutput = annotated
        // Identity mapping holds only if annotateAllOrp keeps the characters unchanged and adds
        // styles alone.
        return TransformedText(annotated, OffsetMapping.Identity)
    }
}
