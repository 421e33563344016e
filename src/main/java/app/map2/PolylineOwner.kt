package app.map2

/**
 * Whoever owns the polylines a PolylineRenderTask clears; the task does not use it.
 */
interface PolylineOwner
