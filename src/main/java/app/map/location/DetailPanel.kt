package app.map.location

/**
 * Implemented by controllers shown in the map's detail container. They take a MapConnector, which
 * may be null; popsLastView tells whether the detail router may pop the last one.
 */
interface DetailPanel {
    fun popsLastView(): Boolean
    fun setMapConnector(connector: MapConnector?)
}
