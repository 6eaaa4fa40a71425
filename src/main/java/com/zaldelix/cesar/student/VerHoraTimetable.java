/*
 * Shows the event stored for one timetable position, which comes in the "Position" extra: its
 * subject, place, start and end times, and day of the week. If no row exists for that position, it
 * opens EditarTimetable for it and finishes, so an empty slot goes straight to editing. The edit
 * button opens the same editor. The delete button asks for confirmation through
 * DeleteDialogFragment, whose yes button calls EliminarEvento() and, through it,
 * EliminarEvento(pos), which removes the row and reopens Timetable. Home and the Back key delete
 * the screenshot file and close the screen.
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
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class VerHoraTimetable extends BaseActivity
{
    SQLiteDatabase bd;
    /**
     * Set once in onCreate from the intent extras; the edit button and both EliminarEvento
     * overloads depend on it.
     */
    Integer pos;

    private DeleteDialogFragment dialogoBorrar = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_hora_timetable);

        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.timetable));

        final TextView asignaturaEvento = (TextView) findViewById(R.id.asignatura);
        final TextView lugarEvento = (TextView) findViewById(R.id.lugar);
        final TextView horaComienzo = (TextView) findViewById(R.id.hora_comienzo);
        final TextView horaFin = (TextView) findViewById(R.id.hora_fin);
        final TextView asignaturaTV = (TextView) findViewById(R.id.asignaturaTexto);
        final TextView lugarTV = (TextView) findViewById(R.id.lugar_texto);
        final TextView dia_semana = (TextView) findViewById(R.id.dia_semana);

        Bundle b = getIntent().getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing extra shows position 0.
        pos =  b.getInt("Position");

        openAndQueryDatabase();
        try
        {
            /* * DATABASE * */
            if(getTimetableDB() == null)
                setTimetableDB(createTimetableDB());
        }catch(Exception e){}

        SQLiteDatabase db = getTimetableDB();
        Cursor c = null;

        // Comprobación si la celda del día tiene eventos
        boolean ok = false;

        try
        {
            c = db.rawQuery("SELECT position, asignatura, lugar, hora_comienzo, minuto_comienzo, hora_fin, minuto_fin FROM Timetable WHERE position='"+pos+"'", null);
        }catch(Exception e){}

        // Guarda la instancia en el cursor y la posiciona antes del primer elemento.
        //Este método se emplea para moverse a través del conjunto de resultados paso a paso.
        while(c.moveToNext())
        {
            ok = true;

            dia_semana.setText(calcularDiaSemana(pos));

            asignaturaEvento.setText(c.getString(1));
            // An empty subject also blanks its caption, so no label is shown without a value.
            if(asignaturaEvento.getText().length() == 0)
                asignaturaTV.setText("");
            lugarEvento.setText(c.getString(2));
            if(lugarEvento.getText().length() == 0)
                lugarTV.setText("");

            /* - - - - - - Hora comienzo - - - - - - - */
            int hora_comienzo = c.getInt(3);
            int minuto_comienzo = c.getInt(4);
            // Hour and minute are stored in separate columns and combined here for display.
            String horaFormateadaComienzo = FormatoHora(hora_comienzo, minuto_comienzo);
            horaComienzo.setText(horaFormateadaComienzo);

            /* - - - - - - Hora FIN - - - - -  - - - - */
            int hora_fin = c.getInt(5);
            int minuto_fin = c.getInt(6);
            String horaFormateadaFin = FormatoHora(hora_fin, minuto_fin);
            horaFin.setText(horaFormateadaFin);
        }
        // ok stays false only when the query returned no rows for this position.
        if(!ok)
        {
            Intent intent = new Intent(this, EditarTimetable.class);
            intent.putExtra("Position",pos);
            startActivity(intent);
            // Finishing keeps this empty screen out of the back stack, so leaving the editor does
            // not return here.
            finish();
        }

        Button BotonEliminar = (Button) findViewById(R.id.eliminarTimetable);
        Button BotonEditar = (Button) findViewById(R.id.editarTimetable);

        BotonEliminar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Diálogo para verificar la operación Borrar
                FragmentManager fm = getFragmentManager();
                    dialogoBorrar = new DeleteDialogFragment();
                    dialogoBorrar.show(fm, "");
            }
        });

        BotonEditar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                        Intent intent = new Intent(VerHoraTimetable.this, EditarTimetable.class);
                        intent.putExtra("Position",pos);
                        startActivity(intent);
            }
        });
    }

    /**
     * Opens the subject database and closes it straight away; on failure its only effect is the
     * error toast.
     */
    private void openAndQueryDatabase()
    {
        try
        {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas",null,1);
            bd = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();
        }
        finally
        {
            if (bd != null) bd.close();
        }
    }

    // Elimina el evento seleccionado en la celda pos
    public void EliminarEvento()
    {
                EliminarEvento(pos);
    }

    // Elimina el evento seleccionado en la celda position
    public void EliminarEvento(int position)
    {
        try
        {
            /* * DATABASE * */
            if(getTimetableDB() == null)
                setTimetableDB(getTimetableDB());
        }catch(Exception e){}

        SQLiteDatabase db = getTimetableDB();
        boolean errorBorrado = false;

        if(db != null)
        {
            try
            {
                db.execSQL("DELETE FROM Timetable WHERE position= '" + position+"'");
            } catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.errorBorrarEvento), Toast.LENGTH_SHORT).show();
                errorBorrado = true;
            }
            finally
            {
                /* * CLOSE DATABASE * */
                    db.close();

                if(!errorBorrado) {
                    Toast.makeText(getApplicationContext(), getString(R.string.eventDeleted), Toast.LENGTH_SHORT).show();
                    // A new Timetable instance queries the database afresh, so the deleted slot
                    // shows as empty.
                    Intent intent = new Intent(this, Timetable.class);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Creamos objeto archivo con la dirección de App donde está el Screenshot
                File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
                try
                {
                    //Eliminamos el archivo
                    file.delete();
                }catch(Exception e){}
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Handles the hardware Back key the same way as Home.
        if (keyCode == KeyEvent.KEYCODE_BACK)// Botón back del multimedia de Android (Atrás)
        {
            // Creamos objeto archivo con la dirección de App donde está el Screenshot
            File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
            try
            {
                //Eliminamos el archivo
                file.delete();
            }catch(Exception e){}
            finish();
            return true;
        }
        // Other keys return false, so they are not consumed here and the system still processes
        // them.
        return false;
    }

    /**
     * Casts its host activity to VerHoraTimetable, so it works only when shown from that screen;
     * yes deletes the event at the current position, and no just closes the dialog.
     */
    public static class DeleteDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final VerHoraTimetable main = (VerHoraTimetable)getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.deleteEvent)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Llama a la función eliminar evento en la clase principal
                            main.EliminarEvento();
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
