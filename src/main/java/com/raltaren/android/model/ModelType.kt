package com.raltaren.android.model

/**
 * Basic types of Models available.
 */
enum class ModelType(val label: String) {
    /**
     * Each label equals its constant's name.
     */
    Package("Package"),
    Area("Area"),
    Route("Route"),
    Photo("Photo"),
    Comment("Comment"),
    Tick("Tick"),
    Trail("Trail")
}
