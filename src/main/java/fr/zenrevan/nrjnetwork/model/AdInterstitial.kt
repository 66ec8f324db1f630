/*
 * Holds an interstitial ad unit id and its targeting list, read by Gson from snake_case JSON keys,
 * and lets it cross a Parcel; the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AdInterstitial(
  @SerializedName("ad_unit_id") val adUnitId: String,
  @SerializedName("custom_targeting") val customTargeting: List<CustomTargeting?>,
) : Parcelable {
  constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    arrayListOf<CustomTargeting?>().apply {
      for (i in 0 until parcel.readInt()) {
        // Each entry is preceded by a flag written in writeToParcel: 0 restores a null entry,
        // anything else reads a CustomTargeting through its CREATOR.
        if (parcel.readInt() == 0) add(null) else add(CustomTargeting.CREATOR.createFromParcel(parcel))
      }
    },
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(adUnitId)
    parcel.writeInt(customTargeting.size)
    for (customTarget in customTargeting) {
      if (customTarget == null) parcel.writeInt(0) else {
        parcel.writeInt(1)
        customTarget.writeToParcel(parcel, flags)
      }
    }
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<AdInterstitial> {
    override fun createFromParcel(parcel: Parcel): AdInterstitial = AdInterstitial(parcel)
    override fun newArray(size: Int): Array<AdInterstitial?> = arrayOfNulls(size)
  }
}
