/*
 * Callback that a footer adapter invokes when its footer row is tapped.
 */
package app.adapters

interface FooterClickListener
{
    fun onFooterClick()
}
