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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity para mostrar las notas de una asignatura en forma de lista
 * 
 */
public class VerNotasAsignatura extends BaseActivity{

	private ListView listaNotas;
	private ArrayList<String> listaEvaluaciones = new ArrayList<String>(); //Almacena las evaluaciones con su peso y nota, y la nota final
	private String nombreAsignatura;
	private DeleteAsigDialogFragment dialogoBorrar = null;
	SQLiteDatabase bd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ver_notas_asignatura);

		ActionBar actionBar = getSupportActionBar();
		super.setActionBar(actionBar);
		
		// This name is the key for every query and delete in this activity.
		this.nombreAsignatura = getIntent().getStringExtra("nombre_asignatura"); //Recuperamos el nombre de la asignatura a consultar
		actionBar.setTitle(nombreAsignatura); //Actualizamos la ActionBar
		
		listaNotas = (ListView) findViewById(R.id.ListaNotas);
		
		//Obtenemos la lista de las evaluaciones y sus notas
		this.openAndQueryDatabase();
		this.displayResultsList(); //Mostramos por pantalla las evaluaciones
	}

	/**
	 * Metodo para obtener las evaluaciones de una asignatura de la base de datos
	 */
	private void openAndQueryDatabase() {
		//Obtenemos el nombre, el peso y la nota de las evaluaciones de la asignatura de la base de datos
		try {
			// This uses the same database name and version as the delete and cursor methods in
			// this class.
			DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this,"DBAsignaturas", null, 1);
			bd = dbHelper.getWritableDatabase();
			String sqlQuery = "SELECT nombreEval, nota, peso "
							 +"FROM Evaluaciones "
							 +"WHERE nombreAsignatura=?"; //Seleccionamos las evaluaciones de la asignatura indicada
			Cursor cursor = bd.rawQuery(sqlQuery, new String[]{this.nombreAsignatura});
			if (cursor != null) {
			    if (cursor.moveToFirst()) {
			    	Double notaTotal = 0.0;
			        do {
			        	
			            String nombre = cursor.getString(cursor.getColumnIndex("nombreEval"));
			            Double nota = cursor.getDouble(cursor.getColumnIndex("nota"));
			            int peso = cursor.getInt(cursor.getColumnIndex("peso"));
			            // String.format uses the default locale, so the decimal separator follows
			            // the device language.
			            listaEvaluaciones.add(nombre +" \n\t\t"+getString(R.string.peso)+peso +"% \n\t\t"+getString(R.string.verNota)+ String.format("%.2f", nota));
			            // Each weight is a percentage, so peso 40 with nota 7.5 adds 0.40 × 7.5 =
			            // 3.0. Weights are not rescaled, so if they add up to less than 100 the
			            // total stays below the full scale.
			            notaTotal += (peso / 100.0) * nota;
			            
			        }while (cursor.moveToNext()); //Recorremos el cursor añadiendo cada tupla a la lista
			        // The final-grade line is added only when at least one evaluation exists. A
			        // subject with no evaluations shows an empty list.
			        listaEvaluaciones.add(getString(R.string.verNotaFinal)+String.format("%.2f",notaTotal));
			    }

			    cursor.close();
			}
		}catch(SQLiteException ex) {
			
			Toast.makeText(getApplicationContext(),getString(R.string.errorAlumnos),Toast.LENGTH_LONG).show();
		} finally {
			if (bd != null) bd.close();
		} 
		
	}

	/**
	 * Metodo para mostrar las evaluaciones en pantalla formando una lista
	 */
	private void displayResultsList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaEvaluaciones);
		listaNotas=(ListView)findViewById(R.id.ListaNotas);
        listaNotas.setAdapter(adapter);
        // The text filter lets typed keys narrow the list of evaluation lines.
        listaNotas.setTextFilterEnabled(true);
		
	}
	
	/**
	 * Abre la actividad "Crear Asignatura" cargando los datos de la asignatura seleccionada
	 */
	public void onClick_buttonModAsig(View v) {
		//MODIFICAR ASIGNATURA
		Intent crear_asignatura = new Intent(this, CrearAsignatura.class);
		// String concatenation turns a null name into the text "null" instead of passing null.
		crear_asignatura.putExtra("asignatura", ""+this.nombreAsignatura);

		startActivity(crear_asignatura);
	}

	/**
	 * Muestra un dialogo para confirmar la eliminacion de la asignatura
	 */
	public void onClick_buttonEliAsig(View v) {
		//ELIMINAR ASIGNATURA
		FragmentManager fm = this.getFragmentManager();
        dialogoBorrar = new DeleteAsigDialogFragment();
        dialogoBorrar.show(fm,"");
	}
	
	/**
	 * Metodo para eliminar asignatura, sus evaluaciones y eventos (calendario)
	 */
	public void eliminarTodoAsig(){
		
		// Order matters: the calendar events are found by reading the subject's evaluations.
		// Deleting the evaluations first would leave their events behind.
		this.eliminarEventosEvals(nombreAsignatura);
		this.eliminarEvaluaciones(this.nombreAsignatura);
		this.eliminarAsignatura(this.nombreAsignatura);
		
		//Volvemos a la lista de asignaturas
		Intent list_view = new Intent(this,ListaAsignaturas.class);
        startActivity(list_view);
	}

	/**
	 * Cuando pulsamos AddNota boton nos lleva hacia la activity AnadirNota
	 */
	public void onClick_buttonAddNota(View v) {
		//AÑADIR NOTA
		Intent add_nota = new Intent(this, AnadirNota.class);
		add_nota.putExtra("asignatura", ""+this.nombreAsignatura);

		startActivity(add_nota);
	}
	
	
	/**
	 * Elimina el nombre de la asignatura de la base de datos
	 */
	public void eliminarAsignatura(String nombreAsig){
		try {
			DatabaseAsignaturas dbAsig = new DatabaseAsignaturas(this,"DBAsignaturas", null, 1);
			bd = dbAsig.getWritableDatabase();
			
			String condicionWHERE = "nombreAsig=?";
			int deletedRows = bd.delete("Asignaturas", condicionWHERE, new String[]{nombreAsig});
			
			// A confirmation is shown only when exactly one row was deleted. Zero or several
			// deleted rows show nothing.
			if(deletedRows == 1){
				Toast.makeText(this, 
						getString(R.string.subjectDeleted), 
						Toast.LENGTH_SHORT).show();
			}
			
		}catch (SQLiteException ex){
			Toast.makeText(getApplicationContext(), getString(R.string.errorEliminarAsignatura), Toast.LENGTH_LONG).show();
		}finally{
			bd.close();
		}
	}
	
	/**
	 * Elimina todas las evaluaciones de una asignatura
	 */
	public void eliminarEvaluaciones(String nombreAsig){
		try{
			DatabaseAsignaturas dbAsig = new DatabaseAsignaturas(this,"DBAsignaturas", null, 1);
			bd = dbAsig.getWritableDatabase();
			
			String condicionWHERE = "nombreAsignatura=?";
			bd.delete("Evaluaciones", condicionWHERE, new String[]{nombreAsig});
					
		}catch(SQLiteException ex){
			Toast.makeText(getApplicationContext(), getString(R.string.errorEvaluaciones), Toast.LENGTH_LONG).show();
		}finally{
			bd.close();
		}
	}
	
	/**
	 * Metodo para obtener el cursor que contiene todas las evaluaciones
	 * contenidas en una asignatura.
	 */
	public Cursor getCursorEvaluaciones(String nombreAsig){
		// bd is not closed here because the returned cursor still reads from it. The method
		// returns null if the query throws.
		Cursor cursor = null;
		try{
			DatabaseAsignaturas dbAsig = new DatabaseAsignaturas(this,"DBAsignaturas", null, 1);
			bd = dbAsig.getWritableDatabase();
			
			//Buscamos las evaluaciones relacionadas con la asignatura
			String sqlQuery = "SELECT nombreEval, peso, dia, mes, anyo "
							+ "FROM Evaluaciones "
							+ "WHERE nombreAsignatura=?";
			cursor = bd.rawQuery(sqlQuery, new String[]{nombreAsig});
			
			
		}catch(SQLiteException ex){
			Toast.makeText(getApplicationContext(), getString(R.string.errorBBDD), Toast.LENGTH_LONG).show();
		}
		return cursor;
	}
	
	
	/**
	 * Metodo para eliminar los eventos del calendario relacionados
	 * con las evaluaciones de una asignatura
	 */
	public void eliminarEventosEvals(String nomAsig){
		
		Cursor cursor = this.getCursorEvaluaciones(nomAsig);
		
		String nombre;
		/*Obtenemos la informacion del cursor y eliminamos 
		 *el evento en base a la evaluacion*/
		if(cursor != null){
			if (cursor.moveToFirst()){
				
				/*Asegurarnos de que la base de datos esta creada*/
				if(this.getEventosDB() == null)
					this.setEventosDB(this.createEventosDB());
				
				//Obtenemos los datos de las evaluaciones y borramos el evento relacionado
				do{
		            String nomEval = cursor.getString(cursor.getColumnIndex("nombreEval"));
		            
	            	 // An event is removed only when its nombre equals this exact "evaluation de
	            	 // subject" string.
	            	 nombre = nomEval +" de "+nomAsig;
	            	 
	            	 this.eliminarEvento(nombre); //Borramos el evento relacionado con la evaluacion
		        }while(cursor.moveToNext());
			}		
			cursor.close();
			bd.close();
		}	
	}
	
	/**
	 * Eliminar evento del calendario
	 */
	public void eliminarEvento(String nombreEvento){
			
			SQLiteDatabase db = this.getEventosDB();
			if (db != null){
				try{
					db.execSQL("DELETE FROM Eventos WHERE nombre= ?", new Object[]{nombreEvento});
				}catch(Exception ex){
					Toast.makeText(getApplicationContext(), getString(R.string.errorBorrarEvento),
							Toast.LENGTH_SHORT).show();
				}
			}	
	}
	
	
	
	
	public static class DeleteAsigDialogFragment extends DialogFragment {
	 
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	 
	        // The cast assumes the dialog is only shown from VerNotasAsignatura, as
	        // onClick_buttonEliAsig does.
	        final VerNotasAsignatura main = (VerNotasAsignatura) getActivity();
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	 
	        builder.setMessage(R.string.deleteSubject)
	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // The dialog is dismissed after all deletes have run and the subject
	                	   // list has been started.
	                	   main.eliminarTodoAsig();                	   
	                	   dialog.dismiss();	                	   
	                	   
	                   }
	               })
	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   dialog.dismiss();
	                   }
	               });
	 
	        return builder.create();
	 
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        
	        case android.R.id.home:
	        	File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
	        	try {
				    boolean deleted = file.delete();
				    this.finish();
				    // The activity finishes whether or not the screenshot existed. The value
				    // returned is the result of the delete.
				    return deleted;
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}   
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	File file = new File(Environment.getExternalStorageDirectory()+"/ZaldeLix/SPScreenshot.png");
	    	try {
			    boolean deleted = file.delete();
			    this.finish();
			    // This returns false when the screenshot file did not exist, even though the
			    // activity has already finished.
			    return deleted;
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
	        
	    }
	    
	    // Keys other than back return false without going through super.onKeyDown.
	    return false;
	}
	
	
}
