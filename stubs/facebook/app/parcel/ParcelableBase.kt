// Stand-in for the Facebook SDK's internal ShareOpenGraphValueContainer written for this project:
// share values kept in a Bundle, read from and written to a Parcel.
package app.parcel

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

abstract class ParcelableBase<P : ParcelableBase<P, E>, E>(parcel: Parcel) : Parcelable {
    private val bundle: Bundle? = parcel.readBundle(ParcelableBase::class.java.classLoader)

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeBundle(bundle)
    }
}
