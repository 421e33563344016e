/*
 * Lets a model store and report when its photos were last synced.
 */
package com.raltaren.android.model

import java.util.Date

interface PhotoSettings {
    fun saveLastPhotoSync(lastPhotoSync: Date?)
    fun newestPhotoDate(): Date?
    fun lastPhotoSync(): Date?
}
