/*
 * Shows one event from the Eventos table, looked up by the name passed in the "Nombre" extra, and
 * offers deleting or editing it. onCreate fills the labels from the matching row; the delete
 * button opens DeleteDialogFragment, whose yes button calls back into EliminarEvento on the host
 * activity, and the edit button passes the shown name to EditarEvento. The text in nombreEvento is
 * the key for both, so it must stay as loaded. The back key also removes a screenshot file before
 * finishing.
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
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ResumenEvento extends BaseActivity {
	
	/**
	 * Holds the event name that delete and edit use as the key.
	 */
	private TextView nombreEvento;
	/**
	 * Replaced with a new dialog on each delete tap.
	 */
	private DeleteDialogFragment dialogoBorrar = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumen_evento);

        // Initializing Action bar
        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.verEvento));
		
		nombreEvento = (TextView) findViewById (R.id.resumen_evento_nombre);
		TextView asignaturaEvento = (TextView) findViewById (R.id.resumen_evento_asignatura);
		TextView lugarEvento = (TextView) findViewById (R.id.resumen_evento_lugar);
		TextView tipoEvento = (TextView) findViewById (R.id.resumen_evento_tipoEvento);
		TextView diaEvento = (TextView) findViewById (R.id.resumen_evento_dia);
		TextView horaEvento = (TextView) findViewById (R.id.resumen_evento_hora);
		TextView asignaturaTV = (TextView) findViewById (R.id.resumen_evento_asignaturaTexto);
		TextView lugarTV = (TextView) findViewById (R.id.resumen_evento_lugarTexto);

        Bundle bundle = getIntent().getExtras();
        String n = bundle.getString("Nombre");
        // Drops the first six characters of the extra: for "xxxxxxExam" the key is "Exam", and an
        // extra shorter than six characters throws StringIndexOutOfBoundsException.
        final String nombre = n.substring(6, n.length());
        
        nombreEvento.setText(nombre);
		
		Cursor c = null;
		
		try {
			// If the database is still null, the query below throws inside its try, c stays null
			// and the labels keep their layout text.
			if (getEventosDB() == null) setEventosDB(createEventosDB());
		}
		catch (Exception e) {}
		
		SQLiteDatabase db = getEventosDB();
        try{
        	c = db.rawQuery("SELECT asignatura, lugar, evento, dia, mes, anyo, hora, minuto " +
		    		"FROM Eventos WHERE nombre=?", new String[]{nombre});
        }
        catch(Exception e){}
		// When several rows share the name, each one overwrites the labels, so the last row is
		// shown.
		while (c != null && c.moveToNext()) {  
			asignaturaEvento.setText (c.getString(0));

			// An empty subject or place also blanks its caption, so no bare heading is shown.
			if (asignaturaEvento.getText().length() == 0)
				asignaturaTV.setText("");
			
			lugarEvento.setText (c.getString(1));
			
			if (lugarEvento.getText().length() == 0)
				lugarTV.setText("");
			
			tipoEvento.setText (c.getString(2));
			
			int dia = c.getInt(3);
			int mes = c.getInt(4);
			int anyo = c.getInt(5);
			
			String diaFormateado = FormatoDia(dia,mes,anyo);
			diaEvento.setText (diaFormateado);
			
			int hora = c.getInt(6);
			int minuto = c.getInt(7);
			
			String horaFormateada = FormatoHora(hora, minuto);
			horaEvento.setText (horaFormateada);
		}
		if (c != null) c.close();
		
		Button botonEliminar = (Button) findViewById(R.id.resumen_evento_botonEliminarEvento);
		Button botonEditar = (Button) findViewById(R.id.resumen_evento_botonEditarEvento);
		
		botonEliminar.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	FragmentManager fm = getFragmentManager();
		        dialogoBorrar = new DeleteDialogFragment();
		        dialogoBorrar.show(fm, "");
		    }
		});
		
		botonEditar.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	EditarEvento();
		    }
		});
	}
	
	public void EliminarEvento(){
		try {
			if (getEventosDB() == null) setEventosDB(createEventosDB());
		}
		catch (Exception e) {}
		
		SQLiteDatabase db = getEventosDB();
    	
    	// Without a database handle nothing is deleted and no message appears.
    	if (db != null){
    		boolean errorBorrado = false;
    		try {
        		// Deletes every row whose name equals the shown name.
        		db.execSQL("DELETE FROM Eventos WHERE nombre= ?", new Object[]{nombreEvento.getText().toString()});
    		}
    		catch (Exception e){
    			// Set only when the delete throws. In that case the success toast and the jump to
    			// Plan are skipped.
    			errorBorrado = true;
    			Toast.makeText(getApplicationContext(), getString(R.string.errorBorrarEvento)
                	, Toast.LENGTH_SHORT).show();
    		}
    		finally{
				db.close();
				// On success shows a toast and starts Plan; this activity is not finished, so it
				// stays under Plan on the back stack.
				if (!errorBorrado){
    				Toast.makeText(getApplicationContext(), getString(R.string.eventDeleted)
                		, Toast.LENGTH_SHORT).show();
		    		Intent myIntent = new Intent(ResumenEvento.this, Plan.class);
		    		ResumenEvento.this.startActivity(myIntent);
    			}
    		}
    	}
	}
	
	public void EditarEvento (){
		Intent myIntent = new Intent(ResumenEvento.this, EditarEvento.class);
		Bundle b = new Bundle();
		b.putString("Nombre", nombreEvento.getText().toString());
		myIntent.putExtras(b);
		ResumenEvento.this.startActivity(myIntent);
	}
	
	/**
	 * Static so the framework can recreate it; it reaches the activity through getActivity, so it
	 * only works when hosted by ResumenEvento.
	 */
	static public class DeleteDialogFragment extends DialogFragment {
		
		ResumenEvento main;

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	main = (ResumenEvento)getActivity();
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(R.string.deleteEvent)
	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // eliminar evento
	                	   main.EliminarEvento();
	                	   dialog.dismiss();
	                   }
	               })
	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // No hacemos nada
	                	   dialog.dismiss();
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}
	
@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back removes the screenshot file and finishes; other keys return false without calling
	    // super.onKeyDown.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
			File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
	    	try {
	    		file.delete();
	    	} catch (Exception e) {}
            finish();
	        return true;
	    }
	    else
	        return false;
	}

}
