/*
 * Maps the JSON type name of a section, a list of web radio genres or moods, to an enum value
 * through Gson.
 */
package fr.zenrevan.nrjnetwork.model

import com.google.gson.annotations.SerializedName

enum class SectionType {
    @SerializedName("web_radio_genre_list") WebRadioGenreList,
    @SerializedName("web_radio_mood_list") WebRadioMoodList
}
