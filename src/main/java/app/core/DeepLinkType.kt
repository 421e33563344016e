/*
 * Lists the kinds of target a parsed deep link can open.
 */
package app.core

enum class DeepLinkType {
	Route,
	Area,
	Trail,
	Login,
	ConnectAccountToOnx,
}
