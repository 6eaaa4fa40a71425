/*
 * SQLite helper for two tables: Asignaturas, keyed by subject name, and Evaluaciones, whose rows
 * point to a subject through nombreAsignatura. onCreate builds both tables in parent-then-child
 * order.
 */
package com.example.cesar.student;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseAsignaturas extends SQLiteOpenHelper {

    String sqlCreateAsig  = "CREATE TABLE Asignaturas(nombreAsig TEXT PRIMARY KEY, " +
        "agrupacion TEXT)";
    String sqlDropAsig    = "DROP TABLE IF EXISTS Asignaturas";

    /**
     * The key is the subject plus the evaluation name, so two subjects can reuse an evaluation
     * name. nota starts at 0 until a grade is stored.
     */
    String sqlCreateEval  = "CREATE TABLE Evaluaciones(" +
            "nombreEval TEXT, " +
            "peso INTEGER, " +
            "dia INTEGER, " +
            "mes INTEGER, " +
            "anyo INTEGER, " +
            "nota REAL DEFAULT 0, " +
            "nombreAsignatura TEXT REFERENCES Asignaturas" + "(" + "nombreAsig), " +
            "PRIMARY KEY (nombreAsignatura, nombreEval))";
    String sqlDropEval    = "DROP TABLE IF EXISTS Evaluaciones";

    public DatabaseAsignaturas(Context context, String name, SQLiteDatabase.CursorFactory factory,
                       int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreateAsig);
        db.execSQL(sqlCreateEval);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops child before parent and rebuilds both, so any version change discards every stored
        // row.
        db.execSQL(sqlDropEval);
        db.execSQL(sqlDropAsig);
        db.execSQL(sqlCreateAsig);
        db.execSQL(sqlCreateEval);

    }
}
