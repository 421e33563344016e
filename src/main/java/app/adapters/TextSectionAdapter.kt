/*
 * Lays out text sections as RecyclerView rows, where each section gives an optional title row
 * followed by body rows, as counted by countVisibleParts. findSection maps a flat adapter position
 * back to a section and an index within it, and both getItemViewType and onBindViewHolder depend
 * on it. Body rows are expandable panels whose open state is kept in expandedKeys, keyed by
 * section title, so it lasts through view recycling.
 */
package app.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.daldetra.aputils.utils.AppLinkProcessor
import net.daldetra.aputils.widget.ExpandablePanel
import net.daldetra.aputils.widget.LinkTextView

open class TextSectionAdapter(private val textSections: List<TextSectionWrapper>, private val linkProcessor: AppLinkProcessor?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class TextSectionViewType(val viewType: Int) {
        Title(0),
        Body(1)
    }

    /**
     * Holds the titles of sections whose body panel is expanded, so sections that share a title
     * also share this state.
     */
    val expandedKeys = mutableSetOf<String>()

    override fun getItemCount(): Int {
        var count = 0
        for (section in textSections) {
            count += section.countVisibleParts()
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        val section = findSection(position)
        return when {
            // A section with showTitle false has no title row, so its index 0 is a body row.
            section.first.showTitle && section.second == 0 -> TextSectionViewType.Title.viewType
            else -> TextSectionViewType.Body.viewType
        }
    }

    fun findSection(position: Int): Pair<TextSectionWrapper, Int> {
        var offset = 0
        // Walks the sections in order, adding each one's visible count to offset until the
        // position falls inside a section. For example, with counts 2 and 3, position 3 gives
        // offset 2 and relative index 1 in the second section.
        for (x in 0 until textSections.size) {
            val section = textSections[x]
            val relativePosition = position - offset
            if (relativePosition < section.countVisibleParts()) {
                return Pair(section, relativePosition)
            }
            offset += section.countVisibleParts()
        }

        // Reached when position is at or past the total that getItemCount reports.
        throw IllegalArgumentException("Unable to find text section at position $position")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = findSection(position).first.textSection
        when(holder) {
            is TitleHolder -> {
                holder.titleText.text = section.title
            }
            is ExpandableTextHolder -> {
                holder.contentText.text = section.body
                val key = section.title
                (holder.itemView as? ExpandablePanel)?.apply {
                    expandListener = object : ExpandablePanel.OnExpandListener {
                        override fun onCollapse(handle: View, content: View) {
                            expandedKeys.remove(key)
                        }

                        override fun onOverflowChanged(overflow: Boolean) {}

                        override fun onExpand(handle: View, content: View) {
                            expandedKeys.add(key)
                        }
                    }
                    // Restores the remembered state on every bind, since a recycled panel may
                    // still show another section's expansion.
                    setExpandedAndRelayout(expandedKeys.contains(key))
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            TextSectionViewType.Title.viewType -> TitleHolder(parent)
            TextSectionViewType.Body.viewType -> ExpandableTextHolder(parent).apply {
                (contentText as? LinkTextView)?.apply {
                    appLinkProcessor = linkProcessor
                }
            }
            else -> throw IllegalArgumentException("Unknown view type $viewType")
        }
    }
}
