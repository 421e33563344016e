/*
 * Combines photo sync dates, images, package link and parent area in one interface.
 */
package com.raltaren.android.model

interface PhotoModel : PhotoSettings, ImageModel, InstallableModel, ParentModel
