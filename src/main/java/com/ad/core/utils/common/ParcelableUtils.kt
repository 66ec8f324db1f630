package com.ad.core.utils.common

import android.os.Parcel
import android.os.Parcelable

object ParcelableUtils {
    /** The bytes of a parcelable, as sent to another device. */
    fun marshall(parcelable: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        try {
            parcelable.writeToParcel(parcel, 0)
            return parcel.marshall()
        } finally {
            parcel.recycle()
        }
    }
}
