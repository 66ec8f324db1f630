package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import fr.zenrevan.recentlylistened.database.RecentlyListenedEntity

@Dao
interface RecentlyListenedDao {

    /** Saves a radio's last played date, replacing the one saved before. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(recentlyListened: RecentlyListenedEntity)

    /** The recently listened radios, the last played first. */
    @Query("SELECT * FROM recently_listened_table ORDER BY lastPlayedDate DESC")
    suspend fun getAll(): List<RecentlyListenedEntity>
}
