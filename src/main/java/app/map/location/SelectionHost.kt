package app.map.location

/**
 * Implemented by lists whose rows can be selected. They take a TargetConnector, which may be null.
 */
interface SelectionHost {
    fun isSelectable(): Boolean
    fun setTargetConnector(connector: TargetConnector?)
}
