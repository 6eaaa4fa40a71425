/*
 * Loads one row of the Eventos table into an edit form and writes the edited values back. The row
 * is chosen by the name passed in the launching Intent. onCreate first makes sure the events
 * database exists and queries the row. It then reads the subject names from the separate subjects
 * database to fill the subject spinner, and copies the row into the widgets. The save button hands
 * the widget values to ActualizarEvento, which changes the row and then opens Plan.
 */
package com.zaldelix.cesar.student;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class EditarEvento extends BaseActivity
{
	private EditText nombre, lugar;
	private Button botonActualizar;
	private DatePicker datePicker;
	private Spinner asignatura;
	private Spinner tipoEvento;
	/**
	 * Handle to the subjects database opened in openAndQueryDatabase; that method closes it again
	 * before returning.
	 */
	SQLiteDatabase bd;
    /**
     * Name the event had when the screen opened; ActualizarEvento compares the edited name with it
     * to choose between an in-place update and insert-then-delete.
     */
    String nombreEvento;
    private TimePicker timePicker;
    Spinner listaAsig;
    /**
     * Subject names in database order; spinner positions equal indexes in this list, so an index
     * found here is valid for the subject spinner.
     */
    private ArrayList<String> listaAsignaturas = new ArrayList<String>();
    // The stored reminder, kept as it is when the event is saved again.
    private boolean recordatorio = false;
    /**
     * Default used only if no row is found; otherwise the stored value replaces it at load time.
     */
    private String tiempoRecordatorio = "10";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formulario_calendario);
		// The launching Intent must carry Nombre, Dia, Mes and Anyo extras, and Mes is treated as
		// 1-based.
		Bundle bund = this.getIntent().getExtras();
		nombreEvento = bund.getString("Nombre");
        TextView editarEvento = (TextView) findViewById(R.id.anadirEvento);

        editarEvento.setText(getString(R.string.title_activity_editar_evento));


        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.title_activity_editar_evento));

		// Creates the events database on first use; if creation throws, the exception is
		// swallowed, getEventosDB() stays null and the whole form setup below is skipped.
		try
		{
			if (getEventosDB() == null)
			{
				setEventosDB(createEventosDB());
			}
		}
		catch(Exception ex){}

		Cursor c=null;
		if (getEventosDB()!=null)
		{
			try
	        {
				// The name is bound as a parameter, so quotes in an event name need no escaping.
				c = getEventosDB().rawQuery("SELECT nombre, asignatura, lugar, evento, dia, mes, anyo, hora, minuto, recordatorio, tiempoRecordatorio FROM Eventos WHERE nombre=?", new String[]{String.valueOf(nombreEvento)});
	        }
	        catch(Exception ex){}

	        nombre = (EditText) findViewById(R.id.form_calendario_nombre);
	        asignatura = (Spinner) findViewById(R.id.form_calendario_asignatura);
	        lugar = (EditText) findViewById(R.id.form_calendario_lugar);
	        tipoEvento = (Spinner) findViewById(R.id.form_calendario_tipoEventoSpinner);
	        datePicker = (DatePicker) findViewById(R.id.form_calendario_fechaPicker);
	        timePicker = (TimePicker) findViewById(R.id.form_calendario_horaPicker);


	        ArrayList<String> tiposEventos = new ArrayList<String>();
	        tiposEventos.add(getString(R.string.tutoria));
    		tiposEventos.add(getString(R.string.examen));
    		tiposEventos.add(getString(R.string.entrega));

    		timePicker.setIs24HourView(true);

            // The type spinner is filled from a string-array resource, while tiposEventos is only
            // used to match the stored type text to a position; both must list the types in the
            // same order for the selection to land on the right entry.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.tipos_eventos_array, android.R.layout.simple_spinner_item);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tipoEvento.setAdapter(adapter);

	        // The subject list must be loaded and bound before the row loop, which selects a
	        // spinner index taken from listaAsignaturas.
	        openAndQueryDatabase();
			displayResultsList();

		    int dia = bund.getInt("Dia");
		    int mes = bund.getInt("Mes");
		    int anyo = bund.getInt("Anyo");
	        // The extras give an initial date with the month moved to DatePicker's 0-based range
	        // (Mes 3 becomes 2, March); a matching row overwrites it below.
	        datePicker.init(anyo, mes-1, dia, null);

	        Calendar cal = Calendar.getInstance();
	        // The hour defaults to now and the minute is left as the picker's own; a found row
	        // replaces both.
	        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));

	        // If several rows share the name, each is copied in turn and the last one read wins.
	        while (c.moveToNext())
		    {
	        	nombre.setText(c.getString(0));
				String asig = c.getString(1);
				String event = c.getString(3);

				// Uses contains, not equals, and does not stop at the first hit: the last subject
				// whose name appears inside the stored text is selected, e.g. stored "Fisica II"
				// with list ["Fisica", "Fisica II"] selects index 1.
				for (int i = 0; i < listaAsignaturas.size(); i++)
				{
					if (asig.contains(listaAsignaturas.get(i)))
	        		{
	        			asignatura.setSelection(i);
	        		}
  	        	}

				for (int i = 0; i < tiposEventos.size(); i++)
	        	{
	        		if (event.contains(tiposEventos.get(i)))
	        		{
	        			tipoEvento.setSelection(i);
	        		}
	        	}

	        	lugar.setText(c.getString(2));
	    		// The stored month is 1-based, so 5 (May) is passed to the picker as 4.
	    		datePicker.init(c.getInt(6), c.getInt(5)-1, c.getInt(4), null);
	        	timePicker.setCurrentHour(c.getInt(7));
	        	timePicker.setCurrentMinute(c.getInt(8));
	        	// parseBoolean gives true only for the text "true" in any case, and false for null
	        	// or anything else; ActualizarEvento writes the flag with String.valueOf, which
	        	// produces exactly that text.
	        	recordatorio = Boolean.parseBoolean(c.getString(9));
	        	tiempoRecordatorio = c.getString(10);
		    }
	        c.close();

	        botonActualizar = (Button) findViewById(R.id.form_calendario_buttonGuardar);
	        botonActualizar.setOnClickListener(new View.OnClickListener()
			{
	        	public void onClick(View v)
	        	{
	                // Values are read when the button is pressed, so they reflect the user's
	                // edits.
	                String nom = nombre.getText().toString();
	                String asig = asignatura.getSelectedItem().toString();
	                String lug = lugar.getText().toString();
	                String evento = tipoEvento.getSelectedItem().toString();
	                int dia = datePicker.getDayOfMonth();
	                int month = datePicker.getMonth();
	                int year = datePicker.getYear();
	                int hora = timePicker.getCurrentHour();
	                int minuto = timePicker.getCurrentMinute();

	        	    // The form has no reminder fields, so the stored reminder is saved unchanged.
	        	    ActualizarEvento(nom, asig, lug, evento, dia, month, year, hora, minuto, recordatorio, tiempoRecordatorio);
	        	}

			});
		}
	}

    /**
     * The month arrives 0-based from DatePicker and is stored 1-based. An unchanged name updates
     * in place. A new name inserts a row first and then deletes the old name, so a failed insert
     * leaves the old row. Only a success closes the database and opens Plan; after a failure the
     * screen keeps it open so the user can correct the form and save again.
     */
    public void ActualizarEvento(String nombre, String asignatura, String lugar, String evento, int dia, int mes, int anyo, int hora, int minuto, boolean recordatorio, String tiempoRecordatorio)
    {
    	SQLiteDatabase db = getEventosDB();
    	Exception e=null;
    	// Example: DatePicker month 11 (December) is stored as 12.
    	int mesReal = mes+1;

    	// With no database, nothing is written and no message is shown.
    	if (db!=null)
	    {
        	try
		    {
        		if (nombre.equals(nombreEvento))
        		{
        			// Every value is bound as text via String.valueOf; the WHERE uses the new
        			// name, which equals nombreEvento in this branch.
        			db.execSQL("UPDATE Eventos SET nombre= ?,asignatura=?,lugar=?,evento=?,dia=?,mes=?,anyo=?,hora=?,minuto=?,recordatorio=?,tiempoRecordatorio=? WHERE nombre= ?",
        					new Object[]{nombre, asignatura, lugar, evento, String.valueOf(dia), String.valueOf(mesReal), String.valueOf(anyo), String.valueOf(hora), String.valueOf(minuto), String.valueOf(recordatorio), tiempoRecordatorio, nombre});
        		}
        		else
        		{
        			db.execSQL("INSERT INTO Eventos (nombre, asignatura, lugar, evento, dia, mes, anyo, hora, minuto, recordatorio, tiempoRecordatorio) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        					new Object[]{nombre, asignatura, lugar, evento, String.valueOf(dia), String.valueOf(mesReal), String.valueOf(anyo), String.valueOf(hora), String.valueOf(minuto), String.valueOf(recordatorio), tiempoRecordatorio});
        			// Deletes every row with the old name, not only the one that was loaded.
        			db.execSQL("DELETE FROM Eventos WHERE nombre= ?", new Object[]{String.valueOf(nombreEvento)});
        		}
		    }
			catch (Exception ex){e = ex;}
        	finally
        	{
        		// e records whether the try block threw, so finally can report the outcome without
        		// rethrowing.
        		if (e == null)
        		{
        			db.close();
        			Toast.makeText(getApplicationContext(), getString(R.string.actualizarEvento), Toast.LENGTH_SHORT).show();
	        		Intent intent = new Intent(this, Plan.class);
	                startActivity(intent);
        		}
        		else
        		{
        			Toast.makeText(getApplicationContext(), getString(R.string.errorActualizarEvento), Toast.LENGTH_SHORT).show();
        		}
            }
        }
    }

    /**
     * Fills listaAsignaturas from the nombreAsig column of Asignaturas in DBAsignaturas. An
     * SQLiteException shows an error toast and keeps whatever was read so far, possibly nothing.
     * The database is closed in finally either way.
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
    	        // moveToFirst returns false on an empty table, so the do-while body runs only when
    	        // a first row exists.
    	        if (cursor.moveToFirst())
    	        {
    		        do
    	            {
    	                String nombre = cursor.getString(cursor.getColumnIndex("nombreAsig"));
    	                listaAsignaturas.add(nombre);
    	            } while (cursor.moveToNext());
    	         }
                cursor.close();
            }
        }
        catch (SQLiteException ex)
        {
        	Toast.makeText(getApplicationContext(), getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();
        }
        finally
        {
        	if (bd != null) bd.close();
        }
    }

    /**
     * Binds the subject names to the spinner also held as asignatura; call only after
     * openAndQueryDatabase has filled the list.
     */
    private void displayResultsList()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, listaAsignaturas);
        listaAsig = (Spinner)findViewById(R.id.form_calendario_asignatura);
        listaAsig.setAdapter(adapter);
    }
}
