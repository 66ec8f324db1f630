/*
 * Describes a show's marketing item, read by Gson and made Parcelable; the Parcel constructor
 * reads the four strings back in the order writeToParcel writes them.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RadioShowMarketing(
  val image: String?,
  @SerializedName("marketing_type") val marketingType: RadioShowMarketingType,
  val name: String,
  val url: String
) : Parcelable {
  constructor(parcel: Parcel) : this(
    parcel.readString(),
    RadioShowMarketingType.valueOf(parcel.readString()!!),
    parcel.readString()!!,
    parcel.readString()!!
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(image)
    parcel.writeString(marketingType.name)
    parcel.writeString(name)
    parcel.writeString(url)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<RadioShowMarketing> {
    override fun createFromParcel(parcel: Parcel): RadioShowMarketing = RadioShowMarketing(parcel)
    override fun newArray(size: Int): Array<RadioShowMarketing?> = arrayOfNulls(size)
  }
}
