package com.zaldelix.cesar.student;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Menu principal: un boton para cada pantalla de la app. Es la pantalla a la que vuelven la
 * flecha de subir y el boton atras cuando una pantalla no tiene padre.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Cada boton del layout llama aqui; su id decide la pantalla que se abre.
     */
    public void abrirPantalla(View v) {
        Class<?> pantalla = null;
        switch (v.getId()) {
            case R.id.botonPerfil:
                pantalla = Profile.class;
                break;
            case R.id.botonAsignaturas:
                pantalla = ListaAsignaturas.class;
                break;
            case R.id.botonCalendario:
                pantalla = Plan.class;
                break;
            case R.id.botonHorario:
                pantalla = Timetable.class;
                break;
        }
        startActivity(new Intent(this, pantalla));
    }
}
