/*
 * ExpandablePanel variant that keeps its handle visible when expanded, because it clears
 * hidesHandle after the base attributes are read.
 */
package net.daldetra.aputils.widget

import android.content.Context
import android.util.AttributeSet

class HandleHeightExpandablePanel : ExpandablePanel {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun readAttributes(attrs: AttributeSet?) {
        super.readAttributes(attrs)

        hidesHandle = false
    }
}
