/*
 * Gives a model its stored list of Image records.
 */
package com.raltaren.android.model

import io.realm.RealmList

interface ImageModel {
    val images: RealmList<Image>
}
