/*
 * Single-method callback that handles a link string, such as a tapped link.
 */
package net.daldetra.aputils.utils

interface AppLinkProcessor {
    fun processLink(link: String)
}
