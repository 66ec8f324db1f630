/*
 * Models a web-radio mood with the same shape as a genre: content type, id, name, optional image
 * and a wall request, parsed by Gson as IncludedContent and made Parcelable.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

import fr.zenrevan.nrjnetwork.model.meta.IncludedContent

import com.google.gson.annotations.SerializedName

data class WebRadioMood(
    override val type: ContentType,
    override val id: Int,
    val name: String,
    val image: String?,
    @SerializedName("wall_request") val wallRequest: WallRequest
) : IncludedContent(type, id), Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebRadioMood> = Creator()
    }

    class Creator : Parcelable.Creator<WebRadioMood> {
        override fun createFromParcel(parcel: Parcel): WebRadioMood {
            return WebRadioMood(
                ContentType.valueOf(parcel.readString()!!),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                WallRequest.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<WebRadioMood?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Storing the enum by its name lets createFromParcel restore it with valueOf.
        parcel.writeString(type.name)
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(image)
        // The wall request is written inline with no class header, so createFromParcel must call
        // WallRequest.CREATOR at this same position, right after the image string.
        wallRequest.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
