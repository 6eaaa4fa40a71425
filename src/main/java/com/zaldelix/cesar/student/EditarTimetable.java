/*
 * Edits the weekly timetable slot whose position is passed in the launching Intent. onCreate reads
 * subject names from the subjects database. When there are none, it shows a prompt to create a
 * subject or carry on; otherwise it builds the edit form through init. init loads any stored
 * Timetable row for that position into the subject spinner, place field and start and end pickers,
 * and the save button passes them to GuardarEvento, which stores them and opens Timetable. Leaving
 * by Back or Up deletes a screenshot file in external storage.
 */
package com.zaldelix.cesar.student;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class EditarTimetable extends BaseActivity implements View.OnClickListener
{
	SQLiteDatabase bd;
    Spinner listaAsig;
    /**
     * Slot index from the Position extra; used both as the lookup key and as the value written to
     * the row.
     */
    int position;

    private ArrayList<String> listaAsignaturas = new ArrayList<String>();

    private Button botonGuardar;
    /**
     * Read in onCreate with the list size to decide on the no-subject prompt; nothing in this
     * class sets it to false.
     */
    boolean sin_asignatura = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        setActionBar(actionBar);

        actionBar.setTitle(getString(R.string.editar_timetable));

	    // Must run before the layout is chosen, since the choice depends on how many subjects were
	    // found.
	    openAndQueryDatabase();

	    if (listaAsignaturas.size() == 0 && sin_asignatura)
	    {
	    	setContentView(R.layout.activity_evento_anyadir_asignatura);
	    	sin_asignaturas();
	    }
	    else
	    {
		    setContentView(R.layout.activity_editar_timetable);
			init();
		}
	}

	private void sin_asignaturas()
	{
	    Button newSubject = (Button) findViewById(R.id.newSubject);
	    Button cancel = (Button) findViewById(R.id.cancel);

	    newSubject.setOnClickListener(this);
	    cancel.setOnClickListener(this);
    }

    /**
     * Handles the two prompt buttons: New subject opens CrearAsignatura and leaves this screen as
     * it is, while Cancel swaps in the edit form and runs init with an empty subject list.
     */
    public void onClick(View v)
    {
	    switch (v.getId())
	    {
			case R.id.newSubject:
			{
				Intent intent = new Intent(this, CrearAsignatura.class);
			    startActivity(intent);
			    break;
			}
			// No break follows because this is the last case.
			case R.id.cancel:
			{
				setContentView(R.layout.activity_editar_timetable);
				init();
			}
		}
    }

    private void init()
    {
    	// lugar and lugarTV look up the same view id, so both names refer to one widget.
    	final EditText lugar = (EditText) findViewById(R.id.editar_lugarText);
    	final Spinner asignatura = (Spinner) findViewById(R.id.editar_asignaturaSpinner);
        final TextView lugarTV = (TextView) findViewById(R.id.editar_lugarText);
        final TimePicker timepickerComienzo = (TimePicker) findViewById(R.id.editar_hora_comienzo);
        final TimePicker timepickerFinal = (TimePicker) findViewById(R.id.editar_hora_final);


        // An absent Position extra reads as 0.
        position = this.getIntent().getExtras().getInt("Position");

        TextView editarDia = (TextView) findViewById(R.id.editar_title);
        editarDia.setText(calcularDiaSemana(position));


        timepickerComienzo.setIs24HourView(true);
        Calendar cal = Calendar.getInstance();
        timepickerComienzo.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));

        timepickerFinal.setIs24HourView(true);
        timepickerFinal.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));

        // Subjects are bound before the row loop so the selection index set below refers to the
        // filled adapter.
        displayResultsList();

		// Creates the timetable database on first use; a failure is swallowed here.
		try
		{
			if (getTimetableDB() == null)
			{
				setTimetableDB(createTimetableDB());
			}
		}
		catch(Exception ex){}

		Cursor c=null;

        try
        {
			c = getTimetableDB().rawQuery("SELECT position, asignatura, lugar, hora_comienzo, minuto_comienzo, hora_fin, minuto_fin FROM Timetable WHERE position=?", new String[]{String.valueOf(position)});
        }
        catch(Exception ex){}
        // Only rows for this position are read; if there are several, the last one sets the
        // widgets.
        while (c.moveToNext())
	    {
			String asig = c.getString(1); // asignatura

			for (int i = 0; i < listaAsignaturas.size(); i++)
			{
				// contains with no break selects the last subject found inside the stored text, so
				// with list ["Arte", "Arte II"] and stored "Arte II" index 1 is chosen.
				if (asig.contains(listaAsignaturas.get(i)))
				{
					asignatura.setSelection(i);
				}
	    	}

			lugar.setText(c.getString(2));

			if (lugar.getText().length() == 0)
			{
				lugarTV.setText("");
			}

			timepickerComienzo.setCurrentHour(c.getInt(3));
			timepickerComienzo.setCurrentMinute(c.getInt(4));
			timepickerFinal.setCurrentHour(c.getInt(5));
			timepickerFinal.setCurrentMinute(c.getInt(6));
	    }
        c.close();

        botonGuardar = (Button) findViewById(R.id.editar_buttonGuardar);

        // Añade un listener al boton guardar
        botonGuardar.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		String asig = "";

                // With no subjects the spinner has no selection, getSelectedItem() returns null
                // and toString throws; the catch keeps asig empty, so the slot is saved with no
                // subject.
                try
                {
                	asig = asignatura.getSelectedItem().toString();
                }
                catch (Exception ex){}

        		String lug = lugar.getText().toString();
        		int horaComienzo = timepickerComienzo.getCurrentHour();
        		int minutoComienzo = timepickerComienzo.getCurrentMinute();
        		int horaFinal = timepickerFinal.getCurrentHour();
        		int minutoFinal = timepickerFinal.getCurrentMinute();

                try
                {
            		// Re-created here if needed because GuardarEvento returns without saving or
            		// leaving when getTimetableDB() is null.
            		if (getTimetableDB() == null)
            		{
            			setTimetableDB(createTimetableDB());
            		}
            	}
            	catch(Exception ex){}

        	    GuardarEvento(position, asig, lug, horaComienzo, minutoComienzo, horaFinal, minutoFinal);
        	}
        });
    }

    /**
     * All values are written as text. The INSERT is tried first, and any exception from it runs
     * the keyed UPDATE. The finally block runs after either path, closing the database, confirming
     * and opening Timetable. An exception thrown by the UPDATE still propagates after that.
     */
    public void GuardarEvento(Integer position, String asignatura, String lugar, int horaComienzo, int minutoComienzo, int horaFinal, int minutoFinal)
    {
    	SQLiteDatabase db = getTimetableDB();

    	if (db!=null)
	    {
        	try
		    {
        		db.execSQL("INSERT INTO Timetable (position, asignatura, lugar, hora_comienzo, minuto_comienzo, hora_fin, minuto_fin) VALUES (?, ?, ?, ?, ?, ?, ?)",
        				new Object[]{String.valueOf(position), asignatura, lugar, String.valueOf(horaComienzo), String.valueOf(minutoComienzo), String.valueOf(horaFinal), String.valueOf(minutoFinal)});
		    }
			catch (Exception ex)
			{
				// Si ya existe una entrada para esta posicion, se actualiza
				db.execSQL("UPDATE Timetable SET position= ?,asignatura=?,lugar=?,hora_comienzo=?,minuto_comienzo=?,hora_fin=?,minuto_fin=? WHERE position= ?",
						new Object[]{String.valueOf(position), asignatura, lugar, String.valueOf(horaComienzo), String.valueOf(minutoComienzo), String.valueOf(horaFinal), String.valueOf(minutoFinal), String.valueOf(position)});
			}
        	finally
        	{
        		db.close();
        		Toast.makeText(getApplicationContext(), getString(R.string.eventSaved), Toast.LENGTH_SHORT).show();
        		Intent intent = new Intent(this, Timetable.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Appends every nombreAsig from Asignaturas to listaAsignaturas; on SQLiteException it shows
     * an error toast and keeps what was read, and finally closes the database either way.
     */
    private void openAndQueryDatabase()
    {
        try
        {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
	        bd = dbHelper.getWritableDatabase();
	        String sqlQuery = "SELECT nombreAsig FROM Asignaturas";
            Cursor cursor = bd.rawQuery(sqlQuery, null );

            if (cursor!= null)
            {
    	        if (cursor.moveToFirst())
    	        {
    		        do  {
    	                String nombre = cursor.getString(cursor.getColumnIndex("nombreAsig"));
    	                listaAsignaturas.add(nombre);
    	            } while (cursor.moveToNext());
    	         }
                cursor.close();
            }
        }
        catch (SQLiteException ex)
        {
        	Toast.makeText(getApplicationContext(), getString(R.string.errorAlumnos),Toast.LENGTH_LONG).show();
        }
        finally
        {
        	if (bd != null) bd.close();
        }
    }



    /**
     * Binds the subject names to the spinner init also holds as asignatura; the edit layout must
     * already be set.
     */
    private void displayResultsList()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, listaAsignaturas);
        listaAsig = (Spinner)findViewById(R.id.editar_asignaturaSpinner);
        listaAsig.setAdapter(adapter);
    }


    /**
     * Up navigation removes the screenshot file and closes the screen; other items go to the
     * superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean resultado = true;

	    switch (item.getItemId())
	    {
			case android.R.id.home:
			{
				File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
				try
				{
					// File.delete returns false rather than throwing when the file is missing, so
					// an absent file is ignored.
					file.delete();
				}
				catch (Exception ex){}

			    finish();
			    break;
		    }
		    default:
			{
			    resultado = super.onOptionsItemSelected(item);
			}
	    }
		return resultado;
	}

	/**
	 * Back removes the same screenshot file and finishes, returning true to consume the key; every
	 * other key returns false without calling the superclass, so it is reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean resultado = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
			try
			{
				file.delete();
			}
			catch (Exception ex){}

			finish();
		}
		else
		{
			resultado  = false;
	    }

		return resultado;
	}
}
