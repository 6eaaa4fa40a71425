/*
 * Activity that lists the evaluations of the subject passed in the "asignatura" extra. onCreate
 * reads that extra first, because the query needs it, and fills listaEvaluaciones before
 * displayResultsList wraps the list in an adapter. Tapping a row opens SetNotaEval with the
 * subject and evaluation names as extras.
 */
package com.zaldelix.cesar.student;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class AnadirNota extends BaseActivity {

    /**
     * Opened and closed inside openAndQueryDatabase, so it holds no open connection after that
     * call returns.
     */
    SQLiteDatabase bd;

    private ListView listaEval;

    private String nombreAsignatura;
    /**
     * Filled only once, from onCreate. The table's composite key means one subject has no
     * duplicate names here.
     */
    private ArrayList<String> listaEvaluaciones = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anadir_nota);
        ActionBar actionBar = getSupportActionBar();

        setActionBar(actionBar);
        // If the extra is missing this is null, and String.valueOf in the query then makes it the
        // text "null", so no subject would match unless one is literally named that.
        nombreAsignatura = getIntent().getStringExtra("asignatura");
        actionBar.setTitle(nombreAsignatura);
        listaEval = (ListView) findViewById(R.id.ListaEvals);

        openAndQueryDatabase();
        displayResultsList();

        listaEval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String itemValue = (String) listaEval.getItemAtPosition(position);
                Intent intent = new Intent(AnadirNota.this, SetNotaEval.class);
                // Concatenating with "" turns a missing extra into the text "null" rather than a
                // null extra.
                intent.putExtra("nombre_asignatura", "" +
                        (getIntent().getStringExtra("asignatura")));
                intent.putExtra("nombre_evaluacion", "" +
                        itemValue);
                startActivity(intent);
            }
        });
    }

    private void openAndQueryDatabase() {
        try {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this,
                    "DBAsignaturas", null, 1);
            // Name and version 1 must match every other opener of this file, or onUpgrade drops
            // all tables.
            bd = dbHelper.getWritableDatabase();
            String sqlQuery =
                    "SELECT nombreEval FROM Evaluaciones WHERE nombreAsignatura=?";
            Cursor c = bd.rawQuery(sqlQuery, new String[]{String.valueOf(nombreAsignatura)});
            if (c != null) {
                // An empty result makes moveToFirst false, so the list stays empty and the screen
                // shows no rows.
                if (c.moveToFirst()) {
                    do {
                        String nombre = c.getString(c.getColumnIndex("nombreEval"));
                        listaEvaluaciones.add(nombre);
                    }while(c.moveToNext());
                }
                c.close();
            }
        } catch (SQLiteException se) {
            // On a query failure the list keeps whatever rows were read so far and the user only
            // sees the toast.
            Toast.makeText(getApplicationContext(), getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();

        }
        finally{
            if (bd != null) bd.close();
        }
    }

    private void displayResultsList() {
        ArrayAdapter<String> adaptador =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, listaEvaluaciones);
        listaEval = (ListView) findViewById(R.id.ListaEvals);
        listaEval.setAdapter(adaptador);
        // Lets typing on the list filter its rows by their text.
        listaEval.setTextFilterEnabled(true);
    }

}
