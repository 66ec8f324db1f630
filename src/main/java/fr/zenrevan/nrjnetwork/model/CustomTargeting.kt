/*
 * Parcels one key-value pair of ad targeting. writeToParcel writes the key and then the value, and
 * the parcel constructor reads them back in that order. Both strings are read with !!, so a null
 * in either place throws.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

/** One key-value pair of an ad's custom targeting. */
data class CustomTargeting(
  val key: String,
  val value: String
) : Parcelable {
  constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(key)
    parcel.writeString(value)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<CustomTargeting> {
    override fun createFromParcel(parcel: Parcel): CustomTargeting = CustomTargeting(parcel)
    override fun newArray(size: Int): Array<CustomTargeting?> = arrayOfNulls(size)
  }
}
