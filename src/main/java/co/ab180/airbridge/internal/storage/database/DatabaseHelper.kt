/*
 * Creates the SQLite schema for the event queue and the log table, both keyed by a text uuid, at
 * database version 1.
 */
package co.ab180.airbridge.internal.storage.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The queued events ("event") and the error logs waiting for upload ("log").
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "co.ab180.airbridge.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE event (uuid TEXT PRIMARY KEY, created_at INTEGER NOT NULL, type INTEGER NOT NULL, body TEXT NOT NULL, size INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log (uuid TEXT PRIMARY KEY, level INTEGER NOT NULL, data TEXT NOT NULL)")
    }

    /**
     * Does nothing, so raising the version passed to the constructor leaves the existing tables as
     * they were.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
