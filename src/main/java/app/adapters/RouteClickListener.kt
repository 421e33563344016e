/*
 * Callback for a tap on a route's loaded image, given the image id.
 */
package app.adapters

interface RouteClickListener {
  fun onRouteImageClick(imageId: Int)
}
