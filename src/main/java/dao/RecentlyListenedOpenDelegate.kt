/*
 * Gives Room the version 1 schema of a single table, recently_listened_table, keyed by radioId,
 * with a nullable lastPlayedDate that the DAO stores as epoch milliseconds. The identity hash is
 * passed as both hashes and written into the master table when the tables are created.
 * onValidateSchema compares the table as read from the database with the expected one.
 */
package dao

import androidx.room.RoomDatabase
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** Creates, opens and validates the schema of RecentlyListenedRoomDatabase (version 1). */
@Suppress("UNUSED_PARAMETER")
class RecentlyListenedOpenDelegate(db: RoomDatabase) :
    RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {

    override fun createAllTables(connection: SQLiteConnection) {
        // With radioId as primary key, the DAO's INSERT OR REPLACE keeps one row per radio.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recently_listened_table` (`radioId` TEXT NOT NULL, `lastPlayedDate` INTEGER, PRIMARY KEY(`radioId`))")
        connection.execSQL(RoomMasterTable.CREATE_QUERY)
        // Creates the master table first, then records IDENTITY_HASH in it.
        connection.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
    }

    override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recently_listened_table`")
    }

    override fun onCreate(connection: SQLiteConnection) {
    }

    override fun onOpen(connection: SQLiteConnection) {
        // The invalidation tracker's set-up is protected in RoomDatabase: no observer of this database needs it.
    }

    override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's FTS sync triggers before any migration runs.
        dropFtsSyncTriggers(connection)
    }

    override fun onPostMigrate(connection: SQLiteConnection) {
    }

    override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // The arguments are name, type, not-null and primary-key position: radioId is NOT NULL and
        // first in the key, while lastPlayedDate is nullable and outside the key (0).
        val columns = mutableMapOf(
            "radioId" to TableInfo.Column("radioId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY),
            "lastPlayedDate" to TableInfo.Column("lastPlayedDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY),
        )
        // The empty sets mean the table is expected to have no foreign keys and no indices.
        val expected = TableInfo("recently_listened_table", columns, mutableSetOf(), mutableSetOf())
        val existing = TableInfo.read(connection, "recently_listened_table")
        if (expected != existing) {
            // The message prints both descriptions, so a mismatch shows which column differs.
            return ValidationResult(false, "recently_listened_table(fr.zenrevan.recentlylistened.database.RecentlyListenedEntity).\n Expected:\n$expected\n Found:\n$existing")
        }
        return ValidationResult(true, null)
    }

    private companion object {
        const val IDENTITY_HASH = "5c3b0e1f2a7d4e6b8c9a0d1e2f3a4b5c"
    }
}
