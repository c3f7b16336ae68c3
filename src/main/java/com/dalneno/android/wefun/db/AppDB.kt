/*
 * Declares the Room database that holds the Material and UploadTaskInfo tables and hands out one
 * shared instance of it.
 */
package com.dalneno.android.wefun.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalneno.android.common.util.BackgroundExecutor
import com.dalneno.android.wefun.module.upload.UploadTaskInfo

@Database(entities = [Material::class, UploadTaskInfo::class], version = 1)
abstract class AppDB : RoomDatabase() {

    companion object {
        private var instance: AppDB? = null

        @Synchronized
        fun getInstance(context: Context): AppDB {
            if (instance == null) {
                instance = Room.databaseBuilder(context.applicationContext, AppDB::class.java, "material")
                        .addCallback(object : RoomDatabase.Callback() {
                            // Room calls this only when it creates the database file for the first
                            // time, not on every open.
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                cleanUp(context.applicationContext)
                            }

                        }).build()
            }
            return instance!!
        }

        fun from(context: Context): AppDB = getInstance(context)

        fun cleanUp(context: Context) {
            BackgroundExecutor.runInBackground {
                //do nothing
            }
        }

    }

    abstract val materialDao: MaterialDao
}
