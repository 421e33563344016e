/*
 * Hands a screen the custom title view its container just added.
 */
package app.controller

import android.view.View

interface ViewAttachListener {
    fun onTitleViewInflated(view: View)
}
