/*
 * Callback for area row taps; packageId is null when no package applies.
 */
package app.adapters

interface AreaClickListener {
  fun onAreaClick(areaId: Int, packageId: Int?)
}
