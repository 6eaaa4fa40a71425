/*
 * Drives the timetable screens: the 40-cell grid in Timetable, the slot view VerHoraTimetable and
 * the slot editor EditarTimetable, each of which locates a slot by the Position extra. guardarHora
 * saves a slot for a subject and place, running from 09:05 to 11:00, then follows to the Timetable
 * that saving opens. celda and color read a grid cell's text and background colour.
 */
package com.zaldelix.cesar.student;

import static com.zaldelix.cesar.student.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The weekly timetable. */
@RunWith(RobolectricTestRunner.class)
public class HorarioTest {

    private static Intent posicion(Class<?> pantalla, int pos) {
        return new Intent(RuntimeEnvironment.getApplication(), pantalla).putExtra("Position", pos);
    }

    /** Saves a slot through EditarTimetable and returns the Timetable it opens. */
    private static Timetable guardarHora(int pos, String asignatura, String lugar) {
        EditarTimetable editar = abrir(EditarTimetable.class, posicion(EditarTimetable.class, pos));
        elegir(editar, R.id.editar_asignaturaSpinner, asignatura);
        escribir(editar, R.id.editar_lugarText, lugar);
        TimePicker comienzo = (TimePicker) editar.findViewById(R.id.editar_hora_comienzo);
        comienzo.setCurrentHour(9);
        comienzo.setCurrentMinute(5);
        TimePicker fin = (TimePicker) editar.findViewById(R.id.editar_hora_final);
        fin.setCurrentHour(11);
        fin.setCurrentMinute(0);
        pulsar(editar, R.id.editar_buttonGuardar);
        return seguir(editar, Timetable.class);
    }

    private static String celda(GridView grid, int pos) {
        return (String) grid.getAdapter().getItem(pos);
    }

    private static int color(GridView grid, int pos) {
        ColorDrawable fondo = (ColorDrawable) grid.getAdapter().getView(pos, null, grid).getBackground();
        // An empty cell reads colour 0, which is fully transparent.
        return fondo.getColor();
    }

    @Test
    public void gridShowsSlotsColouredPerSubjectAndEmptiesAfterVaciar() {
        crearAsignatura("Matemáticas");
        crearAsignatura("Física");
        guardarHora(0, "Matemáticas", "Aula 1");
        Timetable horario = guardarHora(7, "Física", "Aula 2");

        GridView grid = (GridView) horario.findViewById(R.id.gridview);
        // Five columns by eight rows, so position 7 is row 1, column 2.
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals(5, grid.getNumColumns());
        // Names are cut to six characters: Matemáticas shows as Matemá, Física fits exactly, and
        // empty slots show a dash.
        assertEquals("Matemá", celda(grid, 0));
        assertEquals("Física", celda(grid, 7));
        for (int i = 0; i < 40; i++) {
            if (i != 0 && i != 7) assertEquals("-", celda(grid, i));
        }
        // Each subject gets its own colour.
        assertNotEquals(color(grid, 0), color(grid, 7));
        assertEquals(0, color(grid, 1));

        grid.performItemClick(null, 7, 7);
        VerHoraTimetable ver = seguir(horario, VerHoraTimetable.class);
        assertEquals(7, ver.getIntent().getIntExtra("Position", -1));

        // Once confirmed, emptying from the menu restarts Timetable with every cell a dash. A slot
        // can still be saved afterwards, here with an empty place.
        horario.onOptionsItemSelected(new RoboMenuItem(R.id.vaciar));
        responder(true);
        assertTrue(horario.isFinishing());
        Timetable vacio = seguir(horario, Timetable.class);
        grid = (GridView) vacio.findViewById(R.id.gridview);
        assertEquals(40, grid.getAdapter().getCount());
        for (int i = 0; i < 40; i++) assertEquals("-", celda(grid, i));

        grid = (GridView) guardarHora(3, "Física", "").findViewById(R.id.gridview);
        assertEquals("Física", celda(grid, 3));
    }

    @Test
    public void slotShowsItsValuesAndDeleteEmptiesIt() {
        crearAsignatura("Historia");
        guardarHora(7, "Historia", "Aula 2");

        VerHoraTimetable ver = abrir(VerHoraTimetable.class, posicion(VerHoraTimetable.class, 7));
        // Position 7 is a Wednesday, since 7 % 5 = 2, and the times come back zero-padded.
        assertEquals("Miércoles", texto(ver, R.id.dia_semana));
        assertEquals("Historia", texto(ver, R.id.asignatura));
        assertEquals("Aula 2", texto(ver, R.id.lugar));
        assertEquals("09:05", texto(ver, R.id.hora_comienzo));
        assertEquals("11:00", texto(ver, R.id.hora_fin));

        pulsar(ver, R.id.editarTimetable);
        assertEquals(7, shadowOf(ver).getNextStartedActivity().getIntExtra("Position", -1));

        // A confirmed delete empties the slot. Opening an empty slot finishes the view and sends
        // the user to the editor for the same position.
        pulsar(ver, R.id.eliminarTimetable);
        responder(true);
        GridView grid = (GridView) seguir(ver, Timetable.class).findViewById(R.id.gridview);
        assertEquals("-", celda(grid, 7));

        VerHoraTimetable vacia = abrir(VerHoraTimetable.class, posicion(VerHoraTimetable.class, 7));
        assertTrue(vacia.isFinishing());
        assertEquals(7, seguir(vacia, EditarTimetable.class).getIntent().getIntExtra("Position", -1));
    }

    @Test
    public void editFormAsksForASubjectFirstThenUpdatesTheOneRow() {
        // Position 4 is Friday. Without subjects, the editor offers to create one, and cancel
        // leaves it open.
        EditarTimetable sinAsignaturas = abrir(EditarTimetable.class, posicion(EditarTimetable.class, 4));
        pulsar(sinAsignaturas, R.id.newSubject);
        assertEquals("CrearAsignatura", abierta(sinAsignaturas));
        pulsar(sinAsignaturas, R.id.cancel);
        assertEquals("Viernes", texto(sinAsignaturas, R.id.editar_title));

        crearAsignatura("Química");
        crearAsignatura("Lengua");
        guardarHora(4, "Química", "Lab");
        // Reopening position 4 loads the saved subject, place and start hour.
        EditarTimetable editar = abrir(EditarTimetable.class, posicion(EditarTimetable.class, 4));
        assertEquals("Química", ((Spinner) editar.findViewById(R.id.editar_asignaturaSpinner)).getSelectedItem());
        assertEquals("Lab", texto(editar, R.id.editar_lugarText));
        assertEquals(9, (int) ((TimePicker) editar.findViewById(R.id.editar_hora_comienzo)).getCurrentHour());

        guardarHora(4, "Lengua", "Aula 3");
        // Saving the slot again replaces its single row instead of adding a second one.
        assertEquals("4|Lengua|Aula 3;", consulta(editar.createTimetableDB(), "SELECT position, asignatura, lugar FROM Timetable"));
    }
}
