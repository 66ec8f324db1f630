/*
 * Holds one section of web radio moods, filled from JSON through the serialized names and passed
 * between Android components as a Parcelable. writeToParcel and Creator.createFromParcel form a
 * pair that must handle the same fields in the same order, because a Parcel has no field names.
 * Each nullable non-string field is preceded by an int flag: 1 means a value follows, and 0 means
 * null.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Section listing web radio moods.
 */
@Suppress("CanBePrimaryConstructorProperty")
data class SectionWebRadioMoodList(

    @SerializedName("section_type")
    override val sectionType: SectionType,

    @SerializedName("content_items")
    override val contentItems: List<WebRadioMood>,

    /** How many items are displayed for this section? */
    @SerializedName("section_items_limit")
    override val sectionItemsLimit: Int?,

    @SerializedName("section_list_layout")
    override val sectionListLayout: SectionListLayout,

    @SerializedName("section_title")
    override val sectionTitle: String?,

    @SerializedName("section_cross_axis_count")
    override val sectionCrossAxisCount: LayoutItemsCount,

    @SerializedName("wall_columns_count")
    override val wallColumnsCount: LayoutItemsCount?,

    @SerializedName("analytic_id")
    override val analyticId: String?,

    @SerializedName("wall_configuration")
    override val wallConfiguration: WallConfiguration?

): AbstractSectionList<WebRadioMood>(
    sectionType,
    contentItems,
    sectionItemsLimit,
    sectionListLayout,
    sectionTitle,
    sectionCrossAxisCount,
    wallColumnsCount,
    analyticId,
    wallConfiguration
) {

    class Creator : Parcelable.Creator<SectionWebRadioMoodList> {

        /**
         * Reads each value back in exactly the order writeToParcel wrote it, so adding or
         * reordering a field means changing both methods together.
         */
        override fun createFromParcel(parcel: Parcel): SectionWebRadioMoodList {
            // Enums travel by constant name, so a constant renamed between writing and reading
            // makes valueOf throw IllegalArgumentException.
            val sectionType = SectionType.valueOf(parcel.readString()!!)
            // The item count comes first, then that many moods, each read by WebRadioMood's own
            // creator.
            val size = parcel.readInt()
            val contentItems = ArrayList<WebRadioMood>(size).apply {
                repeat(size) {
                    add(WebRadioMood.CREATOR.createFromParcel(parcel))
                }
            }
            // For example, a limit of 6 is written as 1 then 6, and a null limit is written as a
            // single 0.
            val sectionItemsLimit = if(parcel.readInt() == 0) null else parcel.readInt()
            val sectionListLayout = SectionListLayout.valueOf(parcel.readString()!!)
            // writeString can carry null itself, so the title and analyticId need no presence
            // flag.
            val sectionTitle = parcel.readString()
            // The cross-axis count is never null, so it is read directly without a flag.
            val sectionCrossAxisCount = LayoutItemsCount.CREATOR.createFromParcel(parcel)
            val wallColumnsCount = if(parcel.readInt() == 0) null else LayoutItemsCount.CREATOR.createFromParcel(parcel)
            val analyticId = parcel.readString()
            val wallConfiguration = if(parcel.readInt() == 0) null else WallConfiguration.CREATOR.createFromParcel(parcel)

            return SectionWebRadioMoodList(sectionType, contentItems, sectionItemsLimit, sectionListLayout, sectionTitle, sectionCrossAxisCount, wallColumnsCount, analyticId, wallConfiguration)
        }

        override fun newArray(size: Int): Array<SectionWebRadioMoodList?> = arrayOfNulls(size)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<SectionWebRadioMoodList> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(sectionType.name)
        out.writeInt(contentItems.size)
        contentItems.forEach {
            it.writeToParcel(out, flags)
        }
        // writeInt returns Unit, which is not null, so the elvis branch writes 0 only when the
        // limit is null.
        sectionItemsLimit?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)
        out.writeString(sectionListLayout.name)
        out.writeString(sectionTitle)
        sectionCrossAxisCount.writeToParcel(out, flags)
        wallColumnsCount?.let {
            out.writeInt(1)
            it.writeToParcel(out, flags)
        } ?: out.writeInt(0)
        out.writeString(analyticId)
        wallConfiguration?.let {
            out.writeInt(1)
            it.writeToParcel(out, flags)
        } ?: out.writeInt(0)
    }
}
