/*
 * Room's implementation of RecentlyListenedDao over recently_listened_table. insert binds an
 * entity to an INSERT OR REPLACE statement, so a radio played again replaces its row. getAll reads
 * every row, the newest first, into entities. Dates are stored as epoch milliseconds, with a null
 * date kept as SQL NULL.
 */
package fr.zenrevan.recentlylistened.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dao.RecentlyListenedDao
import java.util.Date

class RecentlyListenedDao_Impl(private val __db: RoomDatabase) : RecentlyListenedDao {

    private val __insertAdapterOfRecentlyListenedEntity = object : EntityInsertAdapter<RecentlyListenedEntity>() {
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `recently_listened_table` (`radioId`,`lastPlayedDate`) VALUES (?,?)"

        override fun bind(statement: SQLiteStatement, entity: RecentlyListenedEntity) {
            statement.bindText(1, entity.radioId)
            // Date.time is in milliseconds, and a null date binds NULL to the second placeholder.
            val _tmp = entity.lastPlayedDate?.time
            if (_tmp == null) statement.bindNull(2) else statement.bindLong(2, _tmp)
        }
    }

    /**
     * The flags are read-only = false and in-transaction = true.
     */
    override suspend fun insert(recentlyListened: RecentlyListenedEntity): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfRecentlyListenedEntity.insert(_connection, recentlyListened)
        }

    override suspend fun getAll(): List<RecentlyListenedEntity> {
        val _sql = "SELECT * FROM recently_listened_table ORDER BY lastPlayedDate DESC"
        // Read-only and outside a transaction.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt = _connection.prepare(_sql)
            try {
                val _columnIndexOfRadioId = getColumnIndexOrThrow(_stmt, "radioId")
                val _columnIndexOfLastPlayedDate = getColumnIndexOrThrow(_stmt, "lastPlayedDate")
                val _result = mutableListOf<RecentlyListenedEntity>()
                while (_stmt.step()) {
                    // SQLite puts NULL dates last in a DESC order, so radios without a date come
                    // after all dated ones.
                    val _lastPlayedDate = if (_stmt.isNull(_columnIndexOfLastPlayedDate)) null else Date(_stmt.getLong(_columnIndexOfLastPlayedDate))
                    _result.add(RecentlyListenedEntity(_stmt.getText(_columnIndexOfRadioId), _lastPlayedDate))
                }
                _result
            } finally {
                // The statement is closed even when reading a row throws.
                _stmt.close()
            }
        }
    }
}
