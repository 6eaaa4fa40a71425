/*
 * Lists every subject together with its group and routes the user on from that list. Creation
 * reads all Asignaturas rows into display strings made of the name, a line break and the indented
 * group, then binds them to the list view. It wires three actions: tapping an entry opens
 * VerNotasAsignatura with the bare subject name, the add button opens CrearAsignatura, and the
 * delete button shows NewGameDialogFragment. deleteAll runs the database helper's upgrade step and
 * relaunches this activity so the list is read again.
 */
package com.zaldelix.cesar.student;

import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListaAsignaturas extends BaseActivity
{
    SQLiteDatabase bd;
    private ListView listaAsig;
    private ArrayList<String> listaAsignaturas= new ArrayList<String>();
    /**
     * Replaced with a new fragment each time the delete button is tapped.
     */
    private NewGameDialogFragment dialogoBorrar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_asignaturas);
        ActionBar actionBar = getSupportActionBar() ;
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.Asignaturas));

        Button botonAnadir = (Button) findViewById(R.id.buttonAnadirAsig);

        openAndQueryDatabase();
        // The query must fill the list before it is displayed, and listaAsig is only assigned
        // inside displayResultsList, so the click listener below has to be set after this call.
        displayResultsList();


        /*******************************  CLICK A ASIGNATURAS *********************************************************/
        listaAsig.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String itemValue = (String) listaAsig.getItemAtPosition(position);
                // Strips the " \n\t\t\t" + group suffix added when the list was built. For
                // example, "Math \n\t\t\tA" becomes "Math". Every entry contains that separator,
                // so lastIndexOf never returns -1 here, and a group with a space is cut whole.
                String nombreReal = itemValue.substring(0, itemValue.lastIndexOf(" \n"));

                Intent intent = new Intent(ListaAsignaturas.this, VerNotasAsignatura.class);
                // The subject name travels under the key "nombre_asignatura".
                intent.putExtra("nombre_asignatura", "" + nombreReal);
                startActivity(intent);
            }
        });
        /********************************************* BOTON AÑADIR ASIGNATURA ************************************************/
        botonAnadir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListaAsignaturas.this, CrearAsignatura.class);
                startActivity(intent);
            }
        });
        /******************************************** BOTON ELIMINAR TODAS ASIGNATURAS *******************************************/
        Button delete = (Button) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // A fresh dialog is shown on every tap, using the activity's framework
                // FragmentManager.
                dialogoBorrar = new NewGameDialogFragment();
                dialogoBorrar.show(fm, "");
            }
        });
    }
    /**
     * Opens the subjects database, runs the helper's onUpgrade on it with versions 0 and 1, and
     * closes it. finish followed by startActivity(getIntent()) then replaces this screen with a
     * new copy that reads the table again.
     */
    public void deleteAll() {
        DatabaseAsignaturas dbAsig = new DatabaseAsignaturas(getBaseContext(), "DBAsignaturas", null, 1);
        bd = dbAsig.getWritableDatabase();
        dbAsig.onUpgrade(bd, 0, 1);
        bd.close();
        finish();
        startActivity(getIntent());
    }
    /**
     * Selects every column but uses only nombreAsig and agrupacion. The click handler's substring
     * relies on the " \n" separator used to join them here.
     */
    private void openAndQueryDatabase()
    {
        try {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);

            bd = dbHelper.getWritableDatabase();
            String sqlQuery = "SELECT * FROM Asignaturas";
            String nombre, agrupacion;
            Cursor cursor = bd.rawQuery(sqlQuery, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst() )
                {
                    do
                    {
                        nombre = cursor.getString(cursor.getColumnIndex("nombreAsig"));
                        agrupacion = cursor.getString(cursor.getColumnIndex("agrupacion"));
                        listaAsignaturas.add(nombre +" \n\t\t\t"+agrupacion);
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        catch (SQLiteException e)
        {
            // On a database error a toast is shown and the list keeps any entries already added.
            Toast.makeText(getApplicationContext(), getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();
        }
        finally
        {
            if (bd != null) bd.close();
        }
    }
    private void displayResultsList()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, listaAsignaturas);
        listaAsig = (ListView) findViewById(R.id.listaAsignaturas);
        listaAsig.setAdapter(adapter);
        // Lets typed text filter the list entries through the adapter.
        listaAsig.setTextFilterEnabled(true);
    }
}
