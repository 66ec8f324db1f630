/*
 * Implements the Room database for the one table recently_listened_table, wiring its DAO, open
 * delegate and invalidation tracker, with no auto-migrations.
 */
package fr.zenrevan.recentlylistened.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration

import dao.RecentlyListenedDao
import dao.RecentlyListenedOpenDelegate

import kotlin.reflect.KClass

class RecentlyListenedRoomDatabase_Impl : RecentlyListenedRoomDatabase() {

    // The DAO is created on first access only
    private val daoLazy: Lazy<RecentlyListenedDao> = lazy { RecentlyListenedDao_Impl(this) }

    /**
     * Maps the DAO type to an empty list, so no type converters are required for it.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mutableMapOf<KClass<*>, List<KClass<*>>>(
        RecentlyListenedDao::class to emptyList(),
    )

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): MutableList<Migration> =
        mutableListOf()

    /**
     * Clears recently_listened_table, the only table this database names.
     */
    override fun clearAllTables() = performClear(false, "recently_listened_table")

    /**
     * Every call returns the same DAO instance held by daoLazy.
     */
    override fun recentlyListenedDao(): RecentlyListenedDao = daoLazy.value

    override fun getRequiredAutoMigrationSpecClasses(): MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()

    override fun createOpenDelegate(): RoomOpenDelegate = RecentlyListenedOpenDelegate(this)

    /**
     * Tracks recently_listened_table so observers of its queries can learn when its rows change.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "recently_listened_table")
}
