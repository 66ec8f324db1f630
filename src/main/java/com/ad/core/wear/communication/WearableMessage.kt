/*
 * Carries one nullable string as a Parcelable, which ParcelableUtils.marshall can turn into bytes.
 * The parcel holds that string alone, written and read in the same order, so a null content comes
 * back as null.
 */
package com.ad.core.wear.communication

import android.os.Parcel
import android.os.Parcelable

/** A message sent to the connected watch. */
data class WearableMessage(val content: String?) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(content)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WearableMessage> {
        override fun createFromParcel(parcel: Parcel): WearableMessage = WearableMessage(parcel)
        override fun newArray(size: Int): Array<WearableMessage?> = arrayOfNulls(size)
    }
}
