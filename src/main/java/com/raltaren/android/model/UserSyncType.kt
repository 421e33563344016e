/*
 * Lists the kinds of user data whose names serve as UserSyncRecord keys.
 */
package com.raltaren.android.model

public enum class UserSyncType {
    Todos,
    Ticks,
    RouteRatings,
    PhotoRatings,
    UserLocations;

    public fun getName(): String = name
}
