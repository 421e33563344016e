package app.map2

/**
 * Whoever owns the polylines a PolylineClearTask clears; the task does not use it.
 */
interface PolylineOwner
