/*
 * Shows the events saved for one day, given as Dia, Mes and Anyo extras, as a list of lines sorted
 * by time, each prefixed with a zero-padded HH:MM. Tapping a line opens ResumenEvento with that
 * whole line, time prefix included, as its Nombre extra. The floating button opens
 * FormularioCalendario with the same three date values.
 */
package com.zaldelix.cesar.student;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DetalleDiaCalendario extends BaseActivity implements View.OnClickListener{
    private ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_dia_calendario);
        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.dia));
        TextView fecha = (TextView) findViewById(R.id.detalle_dia_fecha);
        Bundle b = getIntent().getExtras();
        int dia = b.getInt("Dia");
        int mes = b.getInt("Mes");
        int anyo = b.getInt("Anyo");
        String fecha_formateada = FormatoDia(dia,mes,anyo);
        fecha.setText(fecha_formateada);

        lista = (ListView) findViewById(R.id.detalle_dia_fecha_listView);

        SQLiteDatabase db = null;

        // Any failure while creating the Eventos connection is swallowed, so getEventosDB may
        // still return null below.
        try{
            if(getEventosDB()==null){
                setEventosDB(createEventosDB());
            }
        }catch(Exception e){

        }

        db = getEventosDB();

        ArrayList<CharSequence> eventos = new ArrayList<CharSequence>();
        ArrayList<Integer> horas = new ArrayList<Integer>();
        ArrayList<Integer> minutos = new ArrayList<Integer>();

        Cursor c = null;
        try{
            // The date is compared with the extras exactly as received; if db is null or the query
            // fails, the catch leaves c null and the list stays empty.
            c = db.rawQuery("SELECT nombre, hora, minuto FROM Eventos WHERE " +
                    "dia="+dia+" AND mes="+mes+" AND anyo="+anyo+" ORDER BY hora, minuto", null);
        }
        catch(Exception e){

        }

        // The three lists are filled in parallel, so index i in each belongs to the same event.
        while(c != null && c.moveToNext()){
            eventos.add(c.getString(0));
            horas.add(c.getInt(1));
            minutos.add(c.getInt(2));
        }
        if (c != null) c.close();

        ArrayAdapter<CharSequence> adaptadorEventos = new ArrayAdapter<CharSequence> (this,android.R.layout.simple_list_item_1);
        // Each branch zero-pads hour and minute to two digits: hora 9 and minuto 5 give "09:05
        // Examen", and 14 and 30 give "14:30 Examen".
        for (int i=0;i<eventos.size();i++){
            CharSequence evento_hora_minuto;
            if(horas.get(i).equals(0) && minutos.get(i).equals(0)){
                evento_hora_minuto = "00:00 "+String.valueOf(eventos.get(i));
            }
            else if(horas.get(i).equals(0)){
                if(minutos.get(i)<10){
                    evento_hora_minuto = "00:0"+String.valueOf(minutos.get(i))+" "+String.valueOf(eventos.get(i));
                }
                else{
                    evento_hora_minuto = "00:"+String.valueOf(minutos.get(i))+" "+String.valueOf(eventos.get(i));
                }
            }
            else if(minutos.get(i).equals(0)){
                if(horas.get(i)<10){
                    evento_hora_minuto = "0"+String.valueOf(horas.get(i))+":00 "+String.valueOf(eventos.get(i));
                }
                else{
                    evento_hora_minuto = String.valueOf(horas.get(i))+":00 "+String.valueOf(eventos.get(i));
                }
            }
            else if(horas.get(i)<10 && minutos.get(i)<10){
                evento_hora_minuto = "0"+String.valueOf(horas.get(i))+":0"+String.valueOf(minutos.get(i))+" "+String.valueOf(eventos.get(i));
            }
            else if(horas.get(i)<10){
                evento_hora_minuto = "0"+String.valueOf(horas.get(i))+":"+String.valueOf(minutos.get(i))+" "+String.valueOf(eventos.get(i));
            }
            else if(minutos.get(i)<10){
                evento_hora_minuto = String.valueOf(horas.get(i))+":0"+String.valueOf(minutos.get(i))+" "+String.valueOf(eventos.get(i));
            }
            else{
                evento_hora_minuto = horas.get(i)+":"+minutos.get(i).toString()+" "+eventos.get(i).toString();
            }

            // Inserting at i appends, since i always equals the adapter's current count.
            adaptadorEventos.insert(evento_hora_minuto, i);
        }

        lista.setAdapter(adaptadorEventos);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The item is the formatted line, so the name passed on still starts with the
                // time.
                final String itemValue = (String) lista.getItemAtPosition(position);

                Intent detalle = new Intent(DetalleDiaCalendario.this,ResumenEvento.class);
                Bundle b = new Bundle();
                b.putString("Nombre",itemValue);
                detalle.putExtras(b);
                startActivity(detalle);
            }

        });

        try{
            // If the fabbutton view is not a FloatingActionButton the cast throws, and the catch
            // registers the same listener through Button instead.
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabbutton);
            fab.setOnClickListener(this);
        }catch (Exception e){
            Button newEvent = (Button) findViewById(R.id.fabbutton);
            newEvent.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fabbutton:
                addEvent(v);
                break;
        }
    }

    /**
     * Reads the date again from the intent that opened this screen and forwards it under the same
     * keys.
     */
    public void addEvent(View v) {
        //Obtener la fecha del intent
        Bundle b = getIntent().getExtras();

        int dia = b.getInt("Dia");
        int mes = b.getInt("Mes");
        int anyo = b.getInt("Anyo");

        //Enviar la fecha para la nueva activity
        Bundle datosFecha = new Bundle();
        datosFecha.putInt("Dia", dia);
        datosFecha.putInt("Mes", mes);
        datosFecha.putInt("Anyo", anyo);

        Intent formulario = new Intent(this,FormularioCalendario.class);
        formulario.putExtras(datosFecha);
        startActivity(formulario);
    }
}
