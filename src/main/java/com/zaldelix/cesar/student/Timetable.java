/*
 * Shows a 40-cell timetable grid where each cell holds the first six characters of the subject
 * stored for that position, or "-" when the slot is empty. Each cell is coloured by where its
 * subject sits in the subject list from the Asignaturas table. openAndQueryDatabase fills that
 * list in onCreate before the adapter is built, because getView reads it. Tapping a cell opens
 * VerHoraTimetable for that position. The menu can empty the whole timetable after a confirm
 * dialog, and Home deletes a stored screenshot file before going to MainActivity.
 */
package com.zaldelix.cesar.student;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Timetable extends BaseActivity
{
    /**
     * Subject names in query order; an entry's index decides which entry of colors its cells get.
     */
    ArrayList<String> asignaturas;
    private DeleteDialogFragment dialogoBorrar = null;
    /**
     * Mixes colour resource ids with literal colour values; getView first resolves an entry as a
     * resource and falls back to using it directly when that lookup throws.
     */
    private int[] colors = new int[]
    {
            R.color.orange,
            Color.BLUE,
            Color.RED,
            Color.GREEN,
            Color.GRAY,
            Color.CYAN,
            Color.MAGENTA,
            Color.YELLOW,
            R.color.green,
            R.color.blue,
            R.color.redHard
    };
    SQLiteDatabase bd;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timetable);

        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.timetable));

        asignaturas = new ArrayList<String>();
        openAndQueryDatabase();

        try
        {
           /* * DATABASE * */
            if(getTimetableDB() == null)
                setTimetableDB(createTimetableDB());
        }catch(Exception e){}
        SQLiteDatabase db = getTimetableDB();
        Cursor c = null;

        final GridView gridview = (GridView) findViewById(R.id.gridview);

        ArrayList<String> etiquetas = new ArrayList<String>();
        // Builds one label per cell, so the label list index equals the grid position passed to
        // getView and to the click listener.
        for (int i = 0; i < 40; i++)
        {
            // Rellenamos las horas que no tienen eventos con un "-" O línea
            try
            {
                c = db.rawQuery("SELECT position, asignatura, lugar, hora_comienzo, minuto_comienzo, hora_fin, minuto_fin FROM Timetable WHERE position='"+i+"'", null);
                c.moveToNext();
            }
            catch(Exception e){}
            if(c.getCount() == 1)
            {
                try
                {
                    String asig = c.getString(1);
                    // Long names are cut so they fit a cell, e.g. "Matematicas" becomes "Matema".
                    if(asig.length() > 6)
                        asig = asig.substring(0,6);
                    etiquetas.add(asig);
                }catch(Exception e){}
            }
            else
            etiquetas.add("-");
            // Each slot's cursor is closed before the next query opens a new one.
            c.close();
        }

        /* Con esta lista cargaremos cada valor en cada cuadrado del GridView
         * También se carga el color, pero se hará al llegar al Adapter */
        /* * ADAPTER * */
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, etiquetas)
        {
            // Queries the database again for each cell it draws, because the labels carry only the
            // text and not the full subject name that the colour depends on.
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);

                int color = 0;
                try
                {
                    /* * DATABASE * */
                    if(getTimetableDB() == null)
                        setTimetableDB(createTimetableDB());
                }catch(Exception e){}
                SQLiteDatabase db = getTimetableDB();
                Cursor c = null;
                try
                {
                    c = db.rawQuery("SELECT position, asignatura, lugar, hora_comienzo, minuto_comienzo, hora_fin, minuto_fin FROM Timetable WHERE position='"+position+"'", null);
                    c.moveToNext();
                }catch(Exception e){}

                if(c.getCount() == 1)
                {
                    // j counts up while i runs down the list, so the colour index is the reverse
                    // position. With 3 subjects, the last one gets colors[0] and the first gets
                    // colors[2]; with more than 11 subjects, the modulo makes colours repeat.
                    int j =0;
                    for (int i = asignaturas.size()-1; i >= 0; i--)
                    {
                        // When a name appears twice in the list, the later match in this loop
                        // wins, which is the lower list index with the higher j.
                        if(asignaturas.get(i).equals(c.getString(1)))
                        {
                            try
                            {
                                color = getResources().getColor(colors[j % colors.length]); // Formas de obtener Color; %z donde z = nº colores
                            } catch (Exception e)
                            {
                                color = colors[j % colors.length]; // Formas de obtener Color; %z donde z = nº colores
                            }
                        }
                        j++;
                    }
                }
                c.close();

                // A colour of 0 is fully transparent, which is what empty slots and unmatched
                // subjects get.
                view.setBackgroundColor(color);

                return view;
            }
        };
        gridview.setAdapter(adapter);

        /* * GRIDVIEW LISTENER * */
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                try
                {
                    Intent intent = new Intent(Timetable.this, VerHoraTimetable.class);
                    Bundle b = new Bundle();
                    // VerHoraTimetable reads the position back under this same key.
                    b.putInt("Position", position);
                    intent.putExtras(b);
                    startActivity(intent);

                }catch(Exception e){}
            }
        });
    }

    /**
     * Fills asignaturas with every nombreAsig in the Asignaturas table; on a database error it
     * shows a toast and leaves the list empty, so every cell stays uncoloured.
     */
    private void openAndQueryDatabase()
    {
        try
        {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas",null,1);
            bd = dbHelper.getWritableDatabase();

            /* ----------------------- Toma los datos de la BD -----------------------*/
            /* * QUERYS * */
            String sqlQuery="SELECT nombreAsig FROM Asignaturas";
            Cursor cursor = bd.rawQuery(sqlQuery, null);
            // Comprobamos que hay datos para recoger
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    // Se agregan a las listas
                    String nombre = cursor.getString(cursor.getColumnIndex("nombreAsig"));
                    asignaturas.add(nombre);
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLiteException e)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();
        }
        finally
        {
            // Closed here in every case; the subject names have already been copied into the list,
            // so nothing later needs this handle.
            if (bd != null) bd.close();
        }
    }

    // Borra todos los eventos del Timetable
    public void vaciarTimetable()
    {
        try
        {
            Database dbHelper = new Database(getBaseContext(), "Timetable", null, 1);
            bd = dbHelper.getWritableDatabase();
            dbHelper.onUpgrade(bd, 0, 1, "DROP TABLE IF EXISTS Timetable");
            finish();
            startActivity(getIntent());
        }catch(Exception e){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The empty action only opens the confirmation dialog; the data is removed later, from the
        // dialog's yes button.
        if (item.getItemId() == R.id.vaciar)
        {
            final FragmentManager fm = getFragmentManager();
            dialogoBorrar = new DeleteDialogFragment();
            dialogoBorrar.show(fm, "");
            return true;
        }
        else
        {
            switch (item.getItemId())
            {
                case android.R.id.home://Si se pulsa "Home" o flecha atrás
                {
                    // Creamos objeto archivo con la dirección de App donde está el Screenshot
                    File file = new File(Environment.getExternalStorageDirectory() + "/ZaldeLix/SPScreenshot.png");
                    try
                    {
                        //Eliminamos el archivo
                        file.delete();
                    } catch (Exception e){}
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_timetable, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Casts its host activity to Timetable, so it works only when shown from Timetable; choosing
     * yes empties the timetable, and no just closes the dialog.
     */
    public static class DeleteDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Timetable main = (Timetable)getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.vaciarTimetable)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Llama a la función vaciar timetable en la clase principal
                            main.vaciarTimetable();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
    }
}
