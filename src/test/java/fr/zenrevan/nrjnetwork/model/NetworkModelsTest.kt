/*
 * Checks that Gson reads the network model classes from snake_case JSON into the expected Kotlin
 * values, and that each value read comes back equal after a write to and read from an Android
 * Parcel. The section helper fills one JSON template that both the genre and the mood section
 * cases share. The parcelled helper performs the round trip that every case ends with. Robolectric
 * supplies a working Parcel on the JVM.
 */
package fr.zenrevan.nrjnetwork.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkModelsTest {

    private val gson = Gson()

    /**
     * Writes the value into a fresh parcel and reads it back with the given creator. It then
     * recycles the parcel after the read.
     */
    private fun <T : Parcelable> parcelled(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinds to the start, since writing leaves the position at the end and the creator would
        // otherwise read nothing written.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    /**
     * The limit and wall arguments are spliced in unquoted, so passing "null" gives JSON null
     * rather than a string. The contentType argument sets the type of the single content item.
     */
    private fun section(type: String, contentType: String, limit: String, wall: String) = """{
        "section_type": "$type", "section_items_limit": $limit, "section_list_layout": "horizontal",
        "section_title": "Genres", "section_cross_axis_count": {"phone": 2, "tablet": 4},
        "wall_columns_count": null, "analytic_id": "home", "wall_configuration": $wall,
        "content_items": [{"type": "$contentType", "id": 7, "name": "Rock", "image": null,
                           "wall_request": {"url": "https://example.org/wall/7"}}]}"""

    @Test
    fun `genre and mood sections are read under their JSON names and survive a parcel`() {
        val genres = gson.fromJson(section("web_radio_genre_list", "web_radio_genre", "10",
            """{"wall_request": {"url": "https://example.org/genres"}}"""), SectionWebRadioGenreList::class.java)
        assertEquals(SectionType.WebRadioGenreList, genres.sectionType)
        assertEquals(10, genres.sectionItemsLimit)
        assertEquals(SectionListLayout.Horizontal, genres.sectionListLayout)
        // The nested phone and tablet counts, 2 and 4, are expected to read as LayoutItemsCount(2,
        // 4).
        assertEquals(LayoutItemsCount(2, 4), genres.sectionCrossAxisCount)
        assertNull(genres.wallColumnsCount)
        assertEquals("https://example.org/genres", genres.wallConfiguration?.wallRequest?.url)
        assertEquals(WebRadioGenre(ContentType.WebRadioGenre, 7, "Rock", null, WallRequest("https://example.org/wall/7")),
            genres.contentItems.single())
        // Equality after the round trip shows the parcel keeps every field, including the null
        // image and the nested wall requests.
        assertEquals(genres, parcelled(genres, SectionWebRadioGenreList.CREATOR))

        // Here both limit and wall are JSON null, so the nullable fields must read as null and
        // survive the parcel.
        val moods = gson.fromJson(section("web_radio_mood_list", "web_radio_mood", "null", "null"), SectionWebRadioMoodList::class.java)
        assertEquals(ContentType.WebRadioMood, moods.contentItems.single().type)
        assertNull(moods.sectionItemsLimit)
        assertNull(moods.wallConfiguration)
        assertEquals(moods, parcelled(moods, SectionWebRadioMoodList.CREATOR))
    }

    @Test
    fun `stream, marketing and interstitial are read under their JSON names and survive a parcel`() {
        val stream = gson.fromJson("""{"url": "https://example.org/live.mp3", "timeshift_slot": 3, "priority": 1, "is_hd": true}""", Stream::class.java)
        assertEquals(Stream("https://example.org/live.mp3", 3, 1, true), stream)
        assertEquals(stream, parcelled(stream, Stream.CREATOR))

        val marketing = gson.fromJson("""{"image": null, "marketing_type": "qualifio", "name": "Quiz", "url": "https://example.org/q"}""", RadioShowMarketing::class.java)
        assertEquals(RadioShowMarketing(null, RadioShowMarketingType.Qualifio, "Quiz", "https://example.org/q"), marketing)
        assertEquals(marketing, parcelled(marketing, RadioShowMarketing.CREATOR))

        val interstitial = gson.fromJson("""{"ad_unit_id": "/123/home", "custom_targeting": [{"key": "page", "value": "home"}, null]}""", AdInterstitial::class.java)
        // The null element in the targeting list is expected to stay as a null entry, not be
        // dropped.
        assertEquals(AdInterstitial("/123/home", listOf(CustomTargeting("page", "home"), null)), interstitial)
        assertEquals(interstitial, parcelled(interstitial, AdInterstitial.CREATOR))
    }
}
