/*
 * Describes one audio stream (its URL, time-shift slot, priority and HD flag), filled by Gson with
 * two fields mapped from snake_case JSON keys and passed between Android components as a
 * Parcelable. Creator rebuilds it by reading fields in exactly the order writeToParcel writes
 * them.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Stream(
    val url: String,
    @SerializedName("timeshift_slot") val timeShiftSlot: Int,
    val priority: Int,
    @SerializedName("is_hd") val isHd: Boolean
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Stream> = Creator()
    }

    class Creator : Parcelable.Creator<Stream> {
        override fun createFromParcel(parcel: Parcel): Stream {
            return Stream(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Stream?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(timeShiftSlot)
        parcel.writeInt(priority)
        // The Boolean is stored as an Int, 1 for true and 0 for false, and createFromParcel treats
        // any nonzero value as true.
        parcel.writeInt(if(isHd) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
