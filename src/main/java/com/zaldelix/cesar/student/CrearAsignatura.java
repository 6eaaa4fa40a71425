/*
 * Form screen that creates or edits a subject: a name, a grouping chosen from a spinner, and any
 * number of evaluation rows, each with a name, a weight and a date. When opened with an
 * "asignatura" extra, it loads that subject's grouping and evaluations into the form. On save,
 * consultaBD decides between inserting a new subject and rewriting an existing one. Every saved
 * evaluation also adds an Eventos row named "<evaluation> de <subject>", and eliminarEventosEvals
 * rebuilds that same name to delete it later. Database methods reopen DatabaseAsignaturas into the
 * shared field bd, so they must run one after another, each connection being closed before the
 * next is opened.
 */
package com.zaldelix.cesar.student;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class CrearAsignatura extends BaseActivity {

    private Spinner agrupAsig;
    private EditText nombreAsig;
    private EditText nombreEval;
    private EditText pesoEval;
    private DatePicker fechaEval;
    private ViewGroup layout;
    private ScrollView scrollView;
    /**
     * Inflated evaluation rows, kept in the same order as the children of layout; deleteEvaluacion
     * and the save loop rely on the two staying in step.
     */
    private ArrayList<RelativeLayout> listaRLEvals=new ArrayList<RelativeLayout>();
    // Stored marks by evaluation name, read by eliminarEventosEvals before a re-save.
    private HashMap<String, Double> notasGuardadas = new HashMap<String, Double>();
    /**
     * Connection reassigned by every DatabaseAsignaturas method here; the method that opened it
     * last is the one expected to close it, or its caller in the case of getCursorEvaluaciones.
     */
    SQLiteDatabase bd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_asignatura);
        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.title_activity_crear_asignatura));
        agrupAsig = (Spinner) findViewById(R.id.spinnerAgrup);
        nombreAsig = (EditText) findViewById(R.id.boxNombreAsig);
        layout = (ViewGroup)findViewById(R.id.linearLayoutEvaluacion);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.tipos_asignatura_array, android.R.layout.simple_spinner_item);
        agrupAsig.setAdapter(adapter);

        // Null means a new subject, so the form starts empty; otherwise the name fills the text
        // box and the stored grouping and evaluations are loaded from the database.
        String nombre_asignatura = getIntent().getStringExtra("asignatura");
        if(nombre_asignatura != null){
            nombreAsig.setText(nombre_asignatura);
            getAgrupacion(nombre_asignatura);
            getEvaluaciones(nombre_asignatura);
        }
    }

    /*
    Método que es llamado al pulsar el botón para añadir una evaluación. En primer lugar, se inicializa
    un objeto de la clase RelativeLayout que tiene los datos de la evaluación, a partir de la inflación
    del layout de la evaluación. Posteriormente se añade el RelativeLayout a una lista listaRLEvals (para
    una mayor comodidad a la hora de guardar los datos introducidos en la base de datos) y a un viewGroup,
    que es el layout donde va a "colgar" todas las evaluaciones, de modo que las evaluaciones se irán
    añadiendo verticalmente, una debajo de otra.
     */
    public void addEvaluacion(View v) {
        LayoutInflater inflater = LayoutInflater.from(this);
        RelativeLayout rl = (RelativeLayout)
                inflater.inflate(R.layout.evaluacion_asignatura, null, false);
        // Added to the list before the view, so getEvaluaciones can fetch this row as the last
        // list element right after calling this method.
        listaRLEvals.add(rl);
        layout.addView(rl);

        // Se hace scroll para ver el último campo
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than called directly, so the scroll runs on a later turn of the UI
                // thread, after the new row is part of the hierarchy.
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void deleteEvaluacion(View v) {
        // Only the most recent row is removed, from both the view and the list; with no rows the
        // button does nothing.
        if (!listaRLEvals.isEmpty()) {
            layout.removeView(listaRLEvals.get(listaRLEvals.size()-1));
            listaRLEvals.remove(listaRLEvals.size()-1);

            // Se hace scroll para ver el último campo
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Save handler for the form; for an existing subject it updates the grouping and replaces all
     * its evaluations and their events, otherwise it inserts everything new.
     */
    public void guardarAsignatura(View v) {
        String nomAsig = nombreAsig.getText().toString();
        // The selected entry comes from tipos_asignatura_array; its text is what is stored as
        // agrupacion and later matched by getIndex.
        String nomAgrup = agrupAsig.getSelectedItem().toString();

        // An empty name blocks saving: the activity stays open and scrolls up to the name box.
        if (nomAsig.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorNombreAsig), Toast.LENGTH_LONG).show();
            // Se hace scroll hacia arriba para ver el primer campo
            scrollView.post(new Runnable() {
             @Override
             public void run() {
              scrollView.fullScroll(ScrollView.FOCUS_UP);
             }
            });
        } else {
            // A lookup error makes consultaBD return false, so in that case the insert path is
            // taken.
            if (consultaBD(nomAsig)) {
                modificarAsignatura(nomAsig, nomAgrup);
                // eliminarEventosEvals reads the stored evaluation names to rebuild the event
                // names, so it must run before eliminarEvaluaciones deletes those rows. It also
                // keeps their marks, and the evaluations are then rewritten from the form rows
                // with the mark of the one with the same name.
                eliminarEventosEvals(nomAsig);
                eliminarEvaluaciones(nomAsig);
                insertarEvaluacionesYEventos(nomAsig);
            } else {
                insertarAsignatura(nomAsig, nomAgrup);
            }
            // After either path the list screen is started and this one finished, so going back
            // does not return to the form.
            Intent i = new Intent(this, ListaAsignaturas.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Insert path for a new subject; an SQLiteException from either step shows the not-saved
     * message, and the finally closes bd, whichever step opened it last.
     */
    public void insertarAsignatura(String nomAsig, String nomAgrup) {
        try {
            insertarTablaAsignaturas(nomAsig, nomAgrup);
            insertarEvaluacionesYEventos(nomAsig);
            Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_LONG).show();
        } catch(SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.notsaved), Toast.LENGTH_LONG).show();
        } finally {
            bd.close();
        }
    }

    /**
     * Returns true when a subject with this name exists; moveToFirst is true for one or more rows,
     * and since nombreAsig is the primary key there is at most one.
     */
    public boolean consultaBD(String nomAsig) {
        boolean existe = false;
        try {
            DatabaseAsignaturas dbAsig =
                    new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbAsig.getWritableDatabase();
            String sqlQuery = "SELECT nombreAsig FROM Asignaturas WHERE nombreAsig=?";
            Cursor fila = bd.rawQuery(sqlQuery, new String[]{nomAsig});
            existe = fila.moveToFirst();
            fila.close();
            bd.close();
        } catch(SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorBBDD), Toast.LENGTH_LONG).show();
        }
        return existe;
    }

    /**
     * Only agrupacion actually changes, because the row is matched and rewritten with the same
     * name; the modified toast appears only when exactly one row was updated.
     */
    public void modificarAsignatura(String nomAsig, String nomAgrup) {
        try {
            DatabaseAsignaturas dbAsig =
                new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbAsig.getWritableDatabase();
            ContentValues datosIntroducidos = new ContentValues();
            datosIntroducidos.put("nombreAsig", nomAsig);
            datosIntroducidos.put("agrupacion", nomAgrup);
            int numModificados = bd.update("Asignaturas", datosIntroducidos, "nombreAsig=?", new String[]{nomAsig});
            if (numModificados == 1) {
                Toast.makeText(this, getString(R.string.modified), Toast.LENGTH_SHORT).show();
            }
        }catch(SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.notmodified), Toast.LENGTH_LONG).show();
        } finally {
            bd.close();
        }
    }

    public void insertarTablaAsignaturas(String nomAsig, String nomAgrup) throws SQLiteException {
        DatabaseAsignaturas dbAsig =
                new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
        bd = dbAsig.getWritableDatabase();
        ContentValues datosAsignatura = new ContentValues();
        datosAsignatura.put("nombreAsig", nomAsig);
        datosAsignatura.put("agrupacion", nomAgrup);
        // insert returns -1 instead of throwing on failure, for example when the name already
        // exists as the primary key; that only shows a toast, and insertarAsignatura then goes on
        // to insert evaluations.
        long insertadoAsig = bd.insert("Asignaturas", null, datosAsignatura);
        bd.close();

        if (insertadoAsig == -1) {
            Toast.makeText(this, getString(R.string.errorNombreAsigRep), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one Evaluaciones row and one Eventos row for each complete form row; an
     * SQLiteException from opening the database propagates to the caller.
     */
    public void insertarEvaluacionesYEventos(String nomAsig) throws SQLiteException {

        DatabaseAsignaturas dbAsig =
                new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
        bd = dbAsig.getWritableDatabase();

        // The Eventos connection is created on demand, because guardarEvento skips the insert
        // without a message when getEventosDB returns null.
        if(getEventosDB() == null){
            setEventosDB(createEventosDB());
        }

        // A single ContentValues is reused for every row and cleared after each insert, so no
        // value from the previous row carries over.
        ContentValues datosEvaluaciones = new ContentValues();
        for (RelativeLayout rl: listaRLEvals) {
            nombreEval = (EditText) rl.findViewById(R.id.boxNombreEval);
            String nom_eval = nombreEval.getText().toString();

            pesoEval = (EditText) rl.findViewById(R.id.boxPesoEval);
            String peso_eval = pesoEval.getText().toString();

            // A row missing its name or weight is skipped with a toast while the other rows are
            // still saved; the skipped row is gone once the screen finishes.
            if (nom_eval.isEmpty() || peso_eval.isEmpty()) {
                Toast.makeText(getApplicationContext(), getString(R.string.errorEval), Toast.LENGTH_LONG).show();
            } else {

                fechaEval = (DatePicker) rl.findViewById(R.id.eval_fechaPicker);
                int dia = fechaEval.getDayOfMonth();
                // DatePicker months are 0-based and are stored that way in Evaluaciones, while
                // guardarEvento adds 1 for Eventos, so March is 2 here and 3 there.
                int mes = fechaEval.getMonth();
                int anyo = fechaEval.getYear();

                datosEvaluaciones.put("nombreEval", nom_eval);
                datosEvaluaciones.put("peso", Integer.parseInt(peso_eval));
                datosEvaluaciones.put("dia", dia);
                datosEvaluaciones.put("mes", mes);
                datosEvaluaciones.put("anyo", anyo);
                // A new evaluation starts at 0; on a re-save one whose name was stored before
                // keeps its mark.
                datosEvaluaciones.put("nota", 0);
                if (notasGuardadas.containsKey(nom_eval)) datosEvaluaciones.put("nota", notasGuardadas.get(nom_eval));
                datosEvaluaciones.put("nombreAsignatura", nomAsig);
                // The (nombreAsignatura, nombreEval) primary key makes a second row with the same
                // name fail with -1; for example, with two rows both called Parcial, the second
                // gets the errorEval2 toast and no event.
                long insertadoEval = bd.insert("Evaluaciones", null, datosEvaluaciones);
                datosEvaluaciones.clear();
                if (insertadoEval == -1) {
                   Toast.makeText(this, getString(R.string.errorEval2), Toast.LENGTH_SHORT).show();
                } else {
                    //guardar evento
                    String nombreEvento = nom_eval + " de " + nomAsig;
                    // The event name must match what eliminarEventosEvals builds, e.g. "Parcial de
                    // Fisica"; place and description are empty, the time is 00:00 and the reminder
                    // is off.
                    guardarEvento(nombreEvento, nomAsig, "", "", dia, mes, anyo, 0, 0,false, "");
                }
            }
        }

        bd.close();
    }

    /**
     * Deletes every evaluation of the subject, so that insertarEvaluacionesYEventos can rewrite
     * them all from the form.
     */
    public void eliminarEvaluaciones(String nombreAsig) {
        try {
            DatabaseAsignaturas dbAsig =
                    new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbAsig.getWritableDatabase();
            String condicion = "nombreAsignatura=?";
            bd.delete("Evaluaciones", condicion, new String[]{nombreAsig});
        } catch(SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorEvaluaciones), Toast.LENGTH_LONG).show();
        } finally {
            bd.close();
        }
    }

    /**
     * Selects the stored grouping in the spinner; a missing subject shows a toast and leaves the
     * default selection.
     */
    public void getAgrupacion(String nomAsig) {
        try {
            DatabaseAsignaturas dbAsig =
                    new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbAsig.getWritableDatabase();
            String sqlQuery = "SELECT agrupacion FROM Asignaturas WHERE nombreAsig=?";
            Cursor fila = bd.rawQuery(sqlQuery, new String[]{nomAsig});

            if (fila.moveToFirst()) {
                String nomAgrup = fila.getString(fila.getColumnIndex("agrupacion"));
                agrupAsig.setSelection(getIndex(agrupAsig, nomAgrup));
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.errorEliminarAsignatura), Toast.LENGTH_LONG).show();
            }
            fila.close();
            bd.close();
        }catch(SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorBBDD), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the position of the last item equal to myString, or 0 when none matches, so an
     * unknown grouping selects the first entry.
     */
    private int getIndex(Spinner spinner, String myString){
        int index = 0;
        for (int i = 0 ; i < spinner.getCount() ; i++){
            if(spinner.getItemAtPosition(i).equals(myString)){
                index = i;
            }
        }
        return index;
    }

    /**
     * Returns null on an SQLiteException. Callers check for null, then close the returned cursor
     * and bd.
     */
    public Cursor getCursorEvaluaciones(String nomAsig) {
        Cursor fila = null;
        try {
            DatabaseAsignaturas dbAsig =
                    new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbAsig.getWritableDatabase();
            String sqlQuery = "SELECT nombreEval, peso, dia, mes, anyo, nota FROM Evaluaciones WHERE nombreAsignatura=?";
            fila = bd.rawQuery(sqlQuery, new String[]{nomAsig});
        } catch(SQLiteException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorBBDD), Toast.LENGTH_LONG).show();
        }
        return fila;
    }

    //Obtiene las evaluaciones desde BD y las muestra en el layout al abrir
    //una asignatura ya creada
    public void getEvaluaciones(String nomAsig) {
        Cursor fila = getCursorEvaluaciones(nomAsig);

        // A null cursor or an empty result leaves the form with no evaluation rows.
        if (fila != null && fila.moveToFirst()) {
            do {
                String nomEval = fila.getString(fila.getColumnIndex("nombreEval"));
                // Columns are read as strings because they go straight into text boxes or through
                // parseInt.
                String peso = fila.getString(fila.getColumnIndex("peso"));
                String dia = fila.getString(fila.getColumnIndex("dia"));
                String mes = fila.getString(fila.getColumnIndex("mes"));
                String anyo = fila.getString(fila.getColumnIndex("anyo"));

                // addEvaluacion does not use its view argument, so null is passed; the row it
                // appends is then fetched as the last list element.
                addEvaluacion(null);

                RelativeLayout rl = listaRLEvals.get(listaRLEvals.size()-1);
                nombreEval = (EditText) rl.findViewById(R.id.boxNombreEval);
                nombreEval.setText(nomEval);
                pesoEval = (EditText) rl.findViewById(R.id.boxPesoEval);
                pesoEval.setText(peso);
                fechaEval = (DatePicker) rl.findViewById(R.id.eval_fechaPicker);
                // updateDate receives the stored month as is, since it was saved 0-based from
                // getMonth.
                fechaEval.updateDate(Integer.parseInt(anyo),Integer.parseInt(mes),Integer.parseInt(dia));

            } while (fila.moveToNext());
        }
        // Closes both the cursor and the connection that getCursorEvaluaciones left open in bd.
        if (fila != null) {
            fila.close();
            bd.close();
        }
    }

    /*Realiza una consulta para insertar evento a la tabla Eventos*/
    public void guardarEvento(String nombre, String asignatura, String lugar, String evento, int dia, int mes, int anyo, int hora, int minuto, boolean recordatorio, String tiempoRecordatorio){
        SQLiteDatabase db = getEventosDB();
        // Converts the 0-based DatePicker month to the 1-based value stored in Eventos, e.g. 2
        // becomes 3 for March.
        int m = mes+1;
        // Without an Eventos connection the event is dropped with no message.
        if(db!=null){
            try{
                //guardar cambios en la tabla Eventos
                db.execSQL("INSERT INTO Eventos (nombre, asignatura, lugar, evento, dia, mes, anyo, hora, minuto, recordatorio, tiempoRecordatorio) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{nombre, asignatura, lugar, evento, String.valueOf(dia), String.valueOf(m), String.valueOf(anyo), String.valueOf(hora), String.valueOf(minuto), String.valueOf(recordatorio), tiempoRecordatorio});
            }
            catch(Exception e){
                //Mensaje de error
                Toast.makeText(getApplicationContext(), getString(R.string.errorEvalSave), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Elimina los eventos de las evaluaciones cuando se editan las evaluaciones
    public void eliminarEventosEvals(String nomAsig) {
        // Reads the stored evaluations rather than the form, so an evaluation renamed in the form
        // still has its old event deleted.
        Cursor fila = getCursorEvaluaciones(nomAsig);

        if (fila != null && fila.moveToFirst()) {
            if(getEventosDB() == null){
                setEventosDB(createEventosDB());
            }
            do {
                String nomEval = fila.getString(fila.getColumnIndex("nombreEval"));
                // Marks are kept by evaluation name so insertarEvaluacionesYEventos can restore
                // them; a renamed evaluation has no match and goes back to 0.
                notasGuardadas.put(nomEval, fila.getDouble(fila.getColumnIndex("nota")));
                String nombreEvento = nomEval + " de " + nomAsig;
                // Deletes every Eventos row with exactly this name, including any other event that
                // happens to share it.
                eliminarEvento(nombreEvento);
            } while (fila.moveToNext());
        }
        if (fila != null) {
            fila.close();
            bd.close();
        }
    }

    /*Realiza una consulta para eliminar evento a la tabla Eventos*/
    public void eliminarEvento(String nombreEvento){
        SQLiteDatabase db = getEventosDB();
        // Without an Eventos connection nothing is deleted and no message is shown.
        if(db!=null){
            try{
                //eliminar evento de la tabla Eventos
                db.execSQL("DELETE FROM Eventos WHERE nombre= ?", new Object[]{nombreEvento});
            }
            catch(Exception e){
                //Mensaje de error
                Toast.makeText(getApplicationContext(), getString(R.string.errorBorrarEvento), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
