package fr.zenrevan.recentlylistened.database

import java.util.Date

/**
 * Defined a recently listened radio table in the Room Database.
 * Only the radio ID and the last played date are stored.
 * The name of the table is recently_listened_table.
 */
class RecentlyListenedEntity(
    val radioId: String,
    val lastPlayedDate: Date?,
)
