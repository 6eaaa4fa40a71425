/*
 * Lets the user enter a mark and the maximum it is out of for one evaluation of one subject,
 * rescales it to a 0–10 range and writes it into the Evaluaciones row. Both names come from the
 * launching intent's extras in onCreate, which also binds the two input fields. guardarNota reads
 * those fields, validates them, stores the result and then returns to the subject list.
 */
package com.zaldelix.cesar.student;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetNotaEval extends BaseActivity
{
    /**
     * Opened only inside guardarNota and closed in its finally block, so it is not left open
     * between saves.
     */
    SQLiteDatabase bd;
    private String nombreAsignatura;
    private String nombreEvaluacion;
    private EditText notaIntroducida;
    private EditText notaSobre;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nota_eval);

        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);

        Intent intent = getIntent();
        nombreAsignatura= intent.getStringExtra("nombre_asignatura");
        actionBar.setTitle(nombreAsignatura);

        TextView nombreEval = (TextView) findViewById(R.id.textNombreEval);
        notaIntroducida = (EditText) findViewById(R.id.boxNota);
        notaSobre = (EditText) findViewById(R.id.boxSobre);

        nombreEvaluacion = intent.getStringExtra("nombre_evaluacion");

        nombreEval.setText(nombreEvaluacion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_set_nota_eval, menu);
        return true;
    }

    /**
     * Takes a View so it can serve as a click handler; it does nothing with it.
     */
    public void guardarNota(View v)
    {
        String notaString = notaIntroducida.getText().toString();
        String notaSobreString = notaSobre.getText().toString();
        /* Comprobamos si se ha introducido alguna nota*/
        if(notaString.isEmpty() || notaSobreString.isEmpty())
        {
            Toast.makeText(getApplicationContext(), getString(R.string.errorNota), Toast.LENGTH_LONG).show();
            return;
        }
        Double notaDouble = Double.parseDouble(notaString);
        Double notaSobreDouble = Double.parseDouble(notaSobreString);
        // An "out of" of 0 is refused too, since the mark is divided by it below.
        if((notaDouble < 0) || (notaDouble > notaSobreDouble) || (notaSobreDouble == 0))
        {
            // The message is the error text followed by the out-of value, e.g. "...10.0" when the
            // maximum typed was 10.
            Toast.makeText(getApplicationContext(), getString(R.string.errorNotaEntre) + notaSobreDouble, Toast.LENGTH_LONG).show();
        }
        else
        {
            try
            {
                DatabaseAsignaturas dbAsig = new DatabaseAsignaturas(this, "DBAsignaturas",null,1);
                bd = dbAsig.getWritableDatabase();

                // Rescales to a mark out of 10, e.g. 7 out of 8 gives 70 / 8 = 8.75.
                notaDouble = ((notaDouble * 10) / notaSobreDouble);

                 /*Se guarda la nota en la tabla evaluaciones*/
                 ContentValues datos = new ContentValues();
                 datos.put("nota",notaDouble);
                 // Only rows matching both the evaluation and the subject name are changed;
                 // matching zero rows raises no exception, so the success path still runs.
                 bd.update("Evaluaciones", datos, "nombreEval=? AND nombreAsignatura=?",
                         new String[]{String.valueOf(nombreEvaluacion), String.valueOf(nombreAsignatura)});
             }
             catch (SQLiteException e)
             {
                 Toast.makeText(getApplicationContext(), getString(R.string.errorNotaModificar), Toast.LENGTH_LONG).show();
                 return;
             }
             finally
             {
                 // Runs on the catch's return path too, so the database is closed whether or not
                 // the update succeeds.
                 if (bd != null) bd.close();
             }
             Toast.makeText(getApplicationContext(), getString(R.string.notaGuardada), Toast.LENGTH_LONG).show();
             // Returns to the subject list once the mark is saved; a failed save stays here.
             Intent intent = new Intent(this, ListaAsignaturas.class);
             startActivity(intent);
         }
    }
}
