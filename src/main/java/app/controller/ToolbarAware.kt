/*
 * Lets a screen react after its container finishes updating the toolbar.
 */
package app.controller

interface ToolbarAware {
    fun onToolbarUpdated()
}
