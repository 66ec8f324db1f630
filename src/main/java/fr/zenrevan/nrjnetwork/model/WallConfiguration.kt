/*
 * Parcels a wall configuration as its WallRequest alone, with nothing of its own written.
 * writeToParcel hands the parcel to the request, and the parcel constructor reads it back through
 * WallRequest.CREATOR. Gson reads it from the JSON field wall_request.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** The wall that a section opens. */
data class WallConfiguration(
  @SerializedName("wall_request") val wallRequest: WallRequest
) : Parcelable {
  constructor(parcel: Parcel) : this(WallRequest.CREATOR.createFromParcel(parcel))

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    wallRequest.writeToParcel(parcel, flags)
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<WallConfiguration> {
    override fun createFromParcel(parcel: Parcel): WallConfiguration = WallConfiguration(parcel)
    override fun newArray(size: Int): Array<WallConfiguration?> = arrayOfNulls(size)
  }
}
