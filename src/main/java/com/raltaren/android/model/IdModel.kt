package com.raltaren.android.model

/**
 * Anything identified by a server id.
 */
interface IdModel {
    val id: Int
}
