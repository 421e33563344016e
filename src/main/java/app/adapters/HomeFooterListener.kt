/*
 * Callbacks for the five footer buttons, one method per button, called by HomeFooterAdapter when
 * that button is tapped.
 */
package app.adapters

interface HomeFooterListener {
    fun onFindMore()
    fun onFeedback()
    fun onAbout()
    fun onRate()
    fun onSettings()
}
