package com.raltaren.android.model

/**
 * An area, stored ([Area]) or rebuilt from a user route's parent lists ([UserArea]).
 */
interface AreaRepresentable : ParentModel {
    val imageCount: Int
    val numRoutes: Int
}
