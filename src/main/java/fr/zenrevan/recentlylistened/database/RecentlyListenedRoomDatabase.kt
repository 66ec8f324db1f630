package fr.zenrevan.recentlylistened.database

import androidx.room.RoomDatabase
import dao.RecentlyListenedDao

/**
 * Defined a recently listened database with Room.
 * Each DAO must be registered here.
 */
abstract class RecentlyListenedRoomDatabase : RoomDatabase() {
    abstract fun recentlyListenedDao(): RecentlyListenedDao
}
