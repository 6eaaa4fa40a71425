/*
 * Provides the form for adding a calendar event on a day passed in through the intent extras
 * "Dia", "Mes" and "Anyo", with the month numbered 1 to 12. Creation first reads every subject
 * name from the subjects database. If there are none, it shows a screen that offers to create a
 * subject or to continue without one; otherwise it builds the form at once. The form fills an
 * event-type spinner, a subject spinner, a date picker and a time picker. The save button reads
 * them all, makes sure an events database is held, inserts one row and then opens Plan.
 */
package com.zaldelix.cesar.student;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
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

public class FormularioCalendario extends BaseActivity implements View.OnClickListener
{
    private Button botonGuardar;
    /**
     * Assigned in displayResultsList and bound there to listaAsignaturas.
     */
    Spinner listaAsig;
    SQLiteDatabase bd;
    /**
     * Subject names filled by openAndQueryDatabase; the same list object backs the subject
     * spinner's adapter.
     */
    private ArrayList<String> listaAsignaturas= new ArrayList<String>();

    /**
     * Checked with an empty subject list in onCreate to decide whether the no-subject screen is
     * shown.
     */
    boolean sin_asignatura = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar() ;
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.Anyadir_evento));

        // Runs before any layout is set, because the list it fills decides which layout to show.
        openAndQueryDatabase();

        if (listaAsignaturas.size() == 0 && sin_asignatura)
        {
            // With no subjects, the prompt layout is shown and its two buttons are routed to
            // onClick below.
            setContentView(R.layout.activity_evento_anyadir_asignatura);
            sin_asignaturas();
        }
        else {
            setContentView(R.layout.activity_formulario_calendario);
            // init looks up views of the form layout, so it can only run after this
            // setContentView.
            init();
        }
    }
    private void init()
    {
        TextView anadirEvento = (TextView)findViewById(R.id.anadirEvento);
        anadirEvento.setText(getString(R.string.Anyadir_evento));
        /***********************************   SPINNER TIPO EVENTOS  *************************************************/

        Spinner spinner = (Spinner) findViewById(R.id.form_calendario_tipoEventoSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipos_eventos_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        DatePicker datepicker = (DatePicker) findViewById(R.id.form_calendario_fechaPicker);
        Bundle bundle = getIntent().getExtras();
        int dia= bundle.getInt("Dia");
        int mes= bundle.getInt("Mes");
        int anyo= bundle.getInt("Anyo");
        // Mes arrives numbered 1 to 12 while DatePicker counts months from 0, so month 3 opens the
        // picker at index 2; the null listener means the date is only read back on save.
        datepicker.init(anyo, mes-1, dia, null);

        TimePicker timepicker = (TimePicker) findViewById(R.id.form_calendario_horaPicker);
        timepicker.setIs24HourView(true);
        // Only the hour is preset to the current hour; the minute keeps the picker's own value.
        timepicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        /******************************  BASE DE DATOS ASIGNATURAS ********************************************************/

        displayResultsList();

        botonGuardar = (Button) findViewById(R.id.form_calendario_buttonGuardar);
        botonGuardar.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                /***********************************   NOMBRE  *************************************************/
                EditText nombre = (EditText) findViewById(R.id.form_calendario_nombre);
                String nom = nombre.getText().toString();
                // An empty name saves nothing and shows an error in errorTV instead.
                if (nom.length()!=0)
                {
                    String asig="";
                    // With an empty subject spinner, getSelectedItem returns null and toString
                    // throws; the empty catch leaves asig as the empty string, so the event is
                    // saved without a subject.
                    try {
                        /***********************************   ASIGNATURA  *************************************************/
                        Spinner asignatura = (Spinner) findViewById(R.id.form_calendario_asignatura);
                        asig = asignatura.getSelectedItem().toString();
                    } catch (Exception e) {
                    }
                    /***********************************   LUGAR  *************************************************/
                    EditText lugar = (EditText) findViewById(R.id.form_calendario_lugar);
                    String lug = lugar.getText().toString();
                    /***********************************   TIPO EVENTO  *************************************************/
                    Spinner tipoevento = (Spinner) findViewById(R.id.form_calendario_tipoEventoSpinner);
                    String evento = tipoevento.getSelectedItem().toString();
                    /***********************************   DIA/MES/AÑO  *************************************************/
                    DatePicker datepicker = (DatePicker) findViewById(R.id.form_calendario_fechaPicker);
                    int dia = datepicker.getDayOfMonth();
                    // getMonth is 0-based here; GuardarEvento adds one before storing.
                    int month = datepicker.getMonth();
                    int year = datepicker.getYear();
                    /***********************************   HORA/MINUTO  *************************************************/
                    TimePicker timepicker = (TimePicker) findViewById(R.id.form_calendario_horaPicker);
                    int hora = timepicker.getCurrentHour();
                    int minuto = timepicker.getCurrentMinute();

                    // If no events database is held yet, one is created and stored through the
                    // base class. Any failure is swallowed, and GuardarEvento then does nothing if
                    // it still gets null.
                    try {
                        if (getEventosDB() == null)
                            setEventosDB(createEventosDB());
                    } catch (Exception e) {
                    }
                    // The reminder is always saved as off, with "10" as its time value.
                    GuardarEvento(nom, asig, lug, evento, dia, month, year, hora, minuto, false, "10");
                }
                else
                {
                    TextView error = (TextView) findViewById(R.id.errorTV);
                    error.setText(getString(R.string.errorNombreEvento));
                    error.setTextColor(Color.RED);
                }
            }
        });
    }
    private void sin_asignaturas()
    {
        // Both buttons are handled by this activity's own onClick.
        Button newSubject = (Button) findViewById(R.id.newSubject);
        Button cancel = (Button) findViewById(R.id.cancel);


        newSubject.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newSubject:
                // Opens CrearAsignatura on top of this activity.
                Intent intent = new Intent(this, CrearAsignatura.class);
                startActivity(intent);
                break;
            case R.id.cancel:
                // Continuing without a subject shows the form anyway, with an empty subject
                // spinner, so the saved subject is "".
                setContentView(R.layout.activity_formulario_calendario);
                init();
                break;
        }
    }



    /**
     * Appends the nombreAsig of each Asignaturas row, in cursor order, to listaAsignaturas. A
     * SQLiteException shows a toast and keeps whatever names were read so far. The finally block
     * closes bd whenever getWritableDatabase returned it.
     */
    private void openAndQueryDatabase() {
        try {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);

            bd = dbHelper.getWritableDatabase();
            String sqlQuery = "SELECT nombreAsig FROM Asignaturas";
            String nombre;
            Cursor cursor = bd.rawQuery(sqlQuery, null);

            // moveToFirst is false when there are no rows, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst() ) {
                do{
                    nombre = cursor.getString(cursor.getColumnIndex("nombreAsig"));
                    listaAsignaturas.add(nombre);
                }while (cursor.moveToNext());
            }
            cursor.close();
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

    private void displayResultsList() {

        // The adapter wraps listaAsignaturas itself, so the spinner shows exactly the names read
        // from the database.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, listaAsignaturas);
        listaAsig = (Spinner) findViewById(R.id.form_calendario_asignatura);
        listaAsig.setAdapter(adapter);
    }

    /**
     * Inserts one Eventos row, binding every value through placeholders, with numbers turned into
     * strings and mes shifted from 0-based to 1-based (2 becomes 3). Nothing happens if no events
     * database is held.
     */
    public void GuardarEvento(String nombre, String asignatura, String lugar, String evento, int dia, int mes, int anyo, int hora, int minuto, boolean recordatorio, String tiempoRecordatorio)
    {
        SQLiteDatabase db = getEventosDB();
        Exception exception = null;
        int mesReal = mes+1;
        if (db != null)
        {
            try
            {
                db.execSQL("INSERT INTO Eventos (nombre, asignatura, lugar, evento, dia, mes, anyo, hora, minuto, recordatorio, tiempoRecordatorio) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[] { nombre, asignatura, lugar, evento, String.valueOf(dia), String.valueOf(mesReal), String.valueOf(anyo), String.valueOf(hora), String.valueOf(minuto), String.valueOf(recordatorio), tiempoRecordatorio });
            }
            catch (Exception ex)
            {
                // Recording the exception lets the finally block tell a failed insert from a clean
                // one.
                exception = ex;
                // On failure the message appears in errorTV and the form stays open for another
                // try.
                TextView error = (TextView) findViewById(R.id.errorTV);
                error.setText(getString(R.string.errorNombreRepetidoAnyadirEvento));
                error.setTextColor(Color.RED);
            }
            finally
            {
                // Only after a clean insert is the database closed, a confirmation toast shown and
                // Plan opened.
                if (exception == null)
                {
                    db.close();
                    Toast.makeText(getApplicationContext(), getString(R.string.eventSaved), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, Plan.class);
                    startActivity(intent);
                }
            }
        }
    }
}
