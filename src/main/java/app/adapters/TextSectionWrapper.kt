/*
 * Counts a wrapped text section's visible parts: one if the title is shown, one if its text is
 * non-empty.
 */
package app.adapters

import app.common.TextSection

data class TextSectionWrapper (
    val textSection: TextSection,
    var showTitle: Boolean
) {

    fun countVisibleParts(): Int {
        var counter = 0
        if (showTitle) {
            counter++
        }
        if (textSection.text().isNotEmpty()) {
            counter++
        }
        return counter
    }

}
