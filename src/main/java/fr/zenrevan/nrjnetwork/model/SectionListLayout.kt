/*
 * Maps a section list's JSON layout name, horizontal or vertical, to an enum value through Gson.
 */
package fr.zenrevan.nrjnetwork.model

import com.google.gson.annotations.SerializedName

enum class SectionListLayout {
    @SerializedName("horizontal") Horizontal,
    @SerializedName("vertical") Vertical
}
