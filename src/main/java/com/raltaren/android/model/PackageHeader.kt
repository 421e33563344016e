/*
 * Holds a package id, its build date and a line count that can change.
 */
package com.raltaren.android.model

import java.util.Date

data class PackageHeader(
    val id: Int,
    val buildDate: Date,
    var numLines: Long
)
