package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

/** How many items a layout shows side by side, on a phone and on a tablet. */
data class LayoutItemsCount(
  val phone: Int,
  val tablet: Int
) : Parcelable {
  constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt())

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(phone)
    parcel.writeInt(tablet)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<LayoutItemsCount> {
    override fun createFromParcel(parcel: Parcel): LayoutItemsCount = LayoutItemsCount(parcel)
    override fun newArray(size: Int): Array<LayoutItemsCount?> = arrayOfNulls(size)
  }
}
