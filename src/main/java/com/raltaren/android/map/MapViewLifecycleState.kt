/*
 * Ordered lifecycle steps the map views record to reject calls made out of order.
 */
package com.raltaren.android.map

enum class MapViewLifecycleState {
    OnCreate,
    OnResume,
    OnPause,
    OnDestroy
}
