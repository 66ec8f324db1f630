/*
 * Models a web-radio genre that Gson parses as IncludedContent and that can travel in a Parcel: a
 * content type, id, name, optional image and the wall request for its content. writeToParcel and
 * Creator.createFromParcel share one fixed field order, with the nested WallRequest last.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

import fr.zenrevan.nrjnetwork.model.meta.IncludedContent

import com.google.gson.annotations.SerializedName

data class WebRadioGenre(
    override val type: ContentType,
    override val id: Int,
    val name: String,
    val image: String?,
    @SerializedName("wall_request") val wallRequest: WallRequest
) : IncludedContent(type, id), Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebRadioGenre> = Creator()
    }

    class Creator : Parcelable.Creator<WebRadioGenre> {
        override fun createFromParcel(parcel: Parcel): WebRadioGenre {
            // The type comes back through ContentType.valueOf, which throws if the stored name
            // matches no constant; image is read without !! because it may be null.
            return WebRadioGenre(
                ContentType.valueOf(parcel.readString()!!),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString(),
                WallRequest.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<WebRadioGenre?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(image)
        wallRequest.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
}
