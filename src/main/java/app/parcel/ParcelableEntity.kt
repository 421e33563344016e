/*
 * Parcelable type whose reading from a Parcel is done by ParcelableBase; CREATOR rebuilds
 * instances and arrays.
 */
package app.parcel

import android.os.Parcel
import android.os.Parcelable

class ParcelableEntity(parcel: Parcel) : ParcelableBase<ParcelableEntity, Any>(parcel) {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ParcelableEntity> {
            override fun createFromParcel(parcel: Parcel): ParcelableEntity {
                return ParcelableEntity(parcel)
            }

            override fun newArray(size: Int): Array<ParcelableEntity?> {
                return arrayOfNulls(size)
            }
        }
    }
}
