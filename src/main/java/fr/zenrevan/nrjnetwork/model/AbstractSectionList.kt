package fr.zenrevan.nrjnetwork.model

import android.os.Parcelable

/**
 * A section of a page that lists content items.
 * The subclasses hold the values, so that Gson reads each JSON field into one property.
 */
@Suppress("UNUSED_PARAMETER")
abstract class AbstractSectionList<T : Parcelable>(
    sectionType: SectionType,
    contentItems: List<T>,
    sectionItemsLimit: Int?,
    sectionListLayout: SectionListLayout,
    sectionTitle: String?,
    sectionCrossAxisCount: LayoutItemsCount,
    wallColumnsCount: LayoutItemsCount?,
    analyticId: String?,
    wallConfiguration: WallConfiguration?
) : Parcelable {
    abstract val sectionType: SectionType
    abstract val contentItems: List<T>
    abstract val sectionItemsLimit: Int?
    abstract val sectionListLayout: SectionListLayout
    abstract val sectionTitle: String?
    abstract val sectionCrossAxisCount: LayoutItemsCount
    abstract val wallColumnsCount: LayoutItemsCount?
    abstract val analyticId: String?
    abstract val wallConfiguration: WallConfiguration?
}
