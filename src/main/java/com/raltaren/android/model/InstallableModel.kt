/*
 * Lets a model name the package it was installed from.
 */
package com.raltaren.android.model

interface InstallableModel : IdModel {
    val packageRef: PackageRef?
}
