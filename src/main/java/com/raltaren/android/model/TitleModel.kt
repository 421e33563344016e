/*
 * Exposes a single read-only title for models that have a display title.
 */
package com.raltaren.android.model

interface TitleModel {
    val title: String
}
