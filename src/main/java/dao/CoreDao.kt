package dao

import androidx.room.Dao

/** The DAO of the SDK's core database; nothing queries it yet. */
@Dao
interface CoreDao
