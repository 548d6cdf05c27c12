/*
 * Carries one place between screens as a Parcelable: writeToParcel puts the nine fields into a
 * Parcel and createFromParcel reads them back into a new DataModel. A Parcel holds values by
 * position only, so both methods must keep the same order. Moving a field in just one of them
 * would read a double where a string was written.
 */
package quaririx.com.venice.api.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One place of an excursion, as a row of the raw excursion data gives it.
 */
data class DataModel(
    val placeId: Int,
    val placeName: String,
    val placeDescription: String,
    val latitude: Double,
    val longitude: Double,
    /** Link to the photo's author; "" or "null" when there is none. */
    val link: String?,
    val soundName: String,
    val placeWebsite: String?,
    val placeWebsiteTitle: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(placeId)
        parcel.writeString(placeName)
        parcel.writeString(placeDescription)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(link)
        parcel.writeString(soundName)
        parcel.writeString(placeWebsite)
        parcel.writeString(placeWebsiteTitle)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DataModel> {
        /**
         * The !! reads match the fields whose types are non-null; link and the two website fields
         * may come back null.
         */
        override fun createFromParcel(parcel: Parcel) = DataModel(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<DataModel>(size)
    }
}
