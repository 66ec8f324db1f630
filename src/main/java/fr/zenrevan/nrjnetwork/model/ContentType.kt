/*
 * Maps the JSON names of included content kinds to enum values through Gson.
 */
package fr.zenrevan.nrjnetwork.model

import com.google.gson.annotations.SerializedName

enum class ContentType {
    @SerializedName("web_radio_genre") WebRadioGenre,
    @SerializedName("web_radio_mood") WebRadioMood
}
