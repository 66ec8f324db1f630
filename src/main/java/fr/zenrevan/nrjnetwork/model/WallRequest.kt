/*
 * Parcels one url string, which is all that a WallConfiguration's parcel holds. The string is read
 * back with !!, so a parcel holding null there throws.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

/** The request that loads a wall of content. */
data class WallRequest(
  val url: String
) : Parcelable {
  constructor(parcel: Parcel) : this(parcel.readString()!!)

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(url)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<WallRequest> {
    override fun createFromParcel(parcel: Parcel): WallRequest = WallRequest(parcel)
    override fun newArray(size: Int): Array<WallRequest?> = arrayOfNulls(size)
  }
}
