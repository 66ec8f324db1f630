/*
 * Checks the Room database of recently listened radios: inserting rows, listing them, and clearing
 * them on a file-backed database.
 */
package fr.zenrevan.recentlylistened.database

import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RecentlyListenedRoomDatabaseTest {

    @Test
    fun `radios are saved, listed newest first and cleared`() = runBlocking {
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), RecentlyListenedRoomDatabase::class.java, "recently_listened.db").build()
        val dao = db.recentlyListenedDao()
        dao.insert(RecentlyListenedEntity("nrj", Date(1_000)))
        dao.insert(RecentlyListenedEntity("cherie", Date(2_000)))
        // Inserting "nrj" a second time is expected to leave one "nrj" row carrying the later
        // date, 3000.
        dao.insert(RecentlyListenedEntity("nrj", Date(3_000)))
        dao.insert(RecentlyListenedEntity("nostalgie", null))

        val listed = dao.getAll()
        // The expected order is newest date first, with the null-dated radio last.
        assertEquals(listOf("nrj", "cherie", "nostalgie"), listed.map { it.radioId })
        assertEquals(Date(3_000), listed.first().lastPlayedDate)

        // Room refuses to clear tables on the main thread, so the clear runs on the IO dispatcher.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        assertTrue(dao.getAll().isEmpty())
        db.close()
    }
}
