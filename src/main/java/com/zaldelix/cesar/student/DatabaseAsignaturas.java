/*
 * Opens the subjects database and defines its two tables: Asignaturas keyed by name, and
 * Evaluaciones keyed by subject and evaluation name, with a mark that defaults to 0.
 */
package com.zaldelix.cesar.student;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAsignaturas extends SQLiteOpenHelper {

    String sqlCreateAsig = "CREATE TABLE Asignaturas(nombreAsig TEXT PRIMARY KEY, agrupacion TEXT)";
    String sqlDropAsig = "DROP TABLE IF EXISTS Asignaturas";
    /**
     * The composite key allows the same evaluation name under different subjects, but not twice
     * within one subject.
     */
    String sqlCreateEval = "CREATE TABLE Evaluaciones(nombreEval TEXT, peso INTEGER, dia INTEGER," +
            " mes INTEGER, anyo INTEGER, nota REAL DEFAULT 0, nombreAsignatura TEXT REFERENCES Asignaturas" +
            "(nombreAsig), PRIMARY KEY (nombreAsignatura, nombreEval))";
    String sqlDropEval = "DROP TABLE IF EXISTS Evaluaciones";


    public DatabaseAsignaturas(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreateAsig);
        db.execSQL(sqlCreateEval);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and loses all data; Evaluaciones goes first because
        // it references Asignaturas.
        db.execSQL(sqlDropEval);
        db.execSQL(sqlDropAsig);
        db.execSQL(sqlCreateAsig);
        db.execSQL(sqlCreateEval);
    }
}
