/*
 * A titled model with an id that may sit under a parent area.
 */
package com.raltaren.android.model

interface ParentModel : TitleModel, IdModel {
    val parent: AreaRepresentable?
}
