package com.zaldelix.cesar.student;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for a database of one table (Perfil, Eventos or Timetable). The caller hands in
 * the CREATE statement with setDatabaseCreator before opening the database, and onCreate runs it.
 */
public class Database extends SQLiteOpenHelper {

    private String sqlCreate;

    public Database(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    public void setDatabaseCreator(String sqlCreate) {
        this.sqlCreate = sqlCreate;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every opener uses version 1, so no upgrade is ever asked for.
    }

    /**
     * Runs the given drop and puts the database back at oldVersion. The next helper that opens it
     * at newVersion then runs its own CREATE statement again, so the table comes back empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, String sqlDrop) {
        db.execSQL(sqlDrop);
        db.setVersion(oldVersion);
    }
}
