/*
 * Room database whose abstract dao() yields the CoreDao for data access.
 */
package com.obleno.core.db.internal

import androidx.room.RoomDatabase
import dao.CoreDao

internal abstract class OblenoCoreDatabase : RoomDatabase() {
    abstract fun dao(): CoreDao
}
