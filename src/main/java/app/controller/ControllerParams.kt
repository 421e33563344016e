/*
 * Immutable screen options except title; only title and showBar need values.
 */
package app.controller

data class ControllerParams(
    var title: String?,
    val showBar: Boolean,
    val showHome: Boolean = true,
    val customTitleLayout: Int? = null,
    val showClose: Boolean = true,
    val skipTitle: Boolean = false,
)
