/*
 * A route with no lastAccessed counts as active; otherwise isNewerThan decides.
 */
package app.ticks

import com.raltaren.android.model.Route
import com.raltaren.android.model.isNewerThan

internal fun isRouteActive(route: Route): Boolean {
    return route.lastAccessed?.let { route.isNewerThan(it) } ?: true
}
