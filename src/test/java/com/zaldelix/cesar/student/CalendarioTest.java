/*
 * Exercises the calendar screens under Robolectric: Plan with its calendar, the day list, the
 * new-event form, the event summary and the edit form. It checks the intents they send, the text
 * they show, their error messages and the Eventos rows they leave. dia builds the date intent the
 * screens read, with a one-based month, and rellenar fills and saves the form both editors share.
 * nuevoEvento adds a Física exam in March 2027, and tocarDia taps a calendar cell with real touch
 * events.
 */
package com.zaldelix.cesar.student;

import static com.zaldelix.cesar.student.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The calendar of events. */
@RunWith(RobolectricTestRunner.class)
public class CalendarioTest {

    private static Intent dia(Class<?> pantalla, int dia, int mes, int anyo) {
        // Mes is one-based: the form opened with 3 sets its zero-based DatePicker to 2.
        return new Intent(RuntimeEnvironment.getApplication(), pantalla)
                .putExtra("Dia", dia).putExtra("Mes", mes).putExtra("Anyo", anyo);
    }

    /** Fills FormularioCalendario (or EditarEvento, which shares its layout) and saves. */
    private static void rellenar(Activity form, String nombre, String asignatura, String lugar,
                                 String tipo, int hora, int minuto) {
        escribir(form, R.id.form_calendario_nombre, nombre);
        elegir(form, R.id.form_calendario_asignatura, asignatura);
        escribir(form, R.id.form_calendario_lugar, lugar);
        elegir(form, R.id.form_calendario_tipoEventoSpinner, tipo);
        TimePicker hm = (TimePicker) form.findViewById(R.id.form_calendario_horaPicker);
        hm.setCurrentHour(hora);
        hm.setCurrentMinute(minuto);
        // Save is pressed only after every field is set, so the stored row holds all of them.
        pulsar(form, R.id.form_calendario_buttonGuardar);
    }

    private static void nuevoEvento(String nombre, int dia, int hora, int minuto) {
        // Each event is a Física exam in Aula 5 on the given day of March 2027; the subject has to
        // exist first, and saving returns to Plan.
        FormularioCalendario form = abrir(FormularioCalendario.class, dia(FormularioCalendario.class, dia, 3, 2027));
        rellenar(form, nombre, "Física", "Aula 5", "Examen", hora, minuto);
        assertEquals("Plan", abierta(form));
    }

    private static ListView lista(Activity a) {
        return (ListView) a.findViewById(R.id.detalle_dia_fecha_listView);
    }

    /** Taps a week row of the calendar (0 is the first row shown whole) at this day column, Monday first. */
    private static void tocarDia(CalendarView calendario, int semana, int columna) {
        // Idling the main looper lets the calendar lay out its week rows before they are measured.
        shadowOf(Looper.getMainLooper()).idle();
        ListView semanas = listaDentro(calendario);
        // A first row scrolled partly above the top is skipped, so row 0 is the first one shown
        // whole.
        int primera = semanas.getChildAt(0).getTop() < 0 ? 1 : 0;
        View fila = semanas.getChildAt(primera + semana);
        // The touch lands at the centre of the cell. With a row 700 pixels wide, column 1 gives x
        // = 1.5 × 700 / 7 = 150, and y is half the row height.
        float x = (columna + 0.5f) * fila.getWidth() / 7, y = fila.getHeight() / 2f;
        long ahora = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make the tap that selects the day.
        fila.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora, MotionEvent.ACTION_DOWN, x, y, 0));
        fila.dispatchTouchEvent(MotionEvent.obtain(ahora, ahora + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void planSendsTheTappedDateToBothButtons() {
        Plan plan = abrir(Plan.class);
        CalendarView calendario = (CalendarView) plan.findViewById(R.id.plan_calendarView);
        // Weeks start on Monday, which the column numbers passed to tocarDia rely on.
        assertEquals(Calendar.MONDAY, calendario.getFirstDayOfWeek());
        Calendar febrero = Calendar.getInstance();
        febrero.set(2028, Calendar.FEBRUARY, 1, 12, 0);
        calendario.setDate(febrero.getTimeInMillis());
        // The month's first week is shown first; 1 February 2028 is a Tuesday, so Tuesday the 29th
        // is in the fifth row, second column.
        tocarDia(calendario, 4, 1);

        // Both the view button and the add button carry the selected date, with February sent as
        // Mes 2.
        pulsar(plan, R.id.viewbutton);
        Intent ver = shadowOf(plan).getNextStartedActivity();
        assertEquals(DetalleDiaCalendario.class.getName(), ver.getComponent().getClassName());
        pulsar(plan, R.id.fabbutton);
        Intent nuevo = shadowOf(plan).getNextStartedActivity();
        assertEquals(FormularioCalendario.class.getName(), nuevo.getComponent().getClassName());
        for (Intent i : new Intent[]{ver, nuevo}) {
            assertEquals(29, i.getIntExtra("Dia", 0));
            assertEquals(2, i.getIntExtra("Mes", 0));
            assertEquals(2028, i.getIntExtra("Anyo", 0));
        }
    }

    @Test
    public void dayListsOnlyItsEventsByTimeAndOpensThem() {
        crearAsignatura("Física");
        nuevoEvento("Tarde", 5, 16, 30);
        // Examen is added after Tarde but listed first, because rows are ordered by time and shown
        // as zero-padded HH:MM before the name. Otro dia, on the 6th, is left out.
        nuevoEvento("Examen", 5, 9, 5);
        nuevoEvento("Otro dia", 6, 8, 0);

        DetalleDiaCalendario detalle = abrir(DetalleDiaCalendario.class, dia(DetalleDiaCalendario.class, 5, 3, 2027));
        assertEquals("05/03/2027", texto(detalle, R.id.detalle_dia_fecha));
        ListView eventos = lista(detalle);
        assertEquals(2, eventos.getAdapter().getCount());
        assertEquals("09:05 Examen", eventos.getAdapter().getItem(0));
        assertEquals("16:30 Tarde", eventos.getAdapter().getItem(1));

        eventos.performItemClick(null, 0, 0);
        // Tapping a row passes its whole text, time included, as Nombre.
        assertEquals("09:05 Examen", shadowOf(detalle).getNextStartedActivity().getStringExtra("Nombre"));
        // The add button carries the day being shown, with March sent as Mes 3.
        pulsar(detalle, R.id.fabbutton);
        Intent nuevo = shadowOf(detalle).getNextStartedActivity();
        assertEquals(FormularioCalendario.class.getName(), nuevo.getComponent().getClassName());
        assertEquals(5, nuevo.getIntExtra("Dia", 0));
        assertEquals(3, nuevo.getIntExtra("Mes", 0));
    }

    @Test
    public void newEventFormPromptsWithoutSubjectsAndRejectsEmptyOrRepeatedNames() {
        FormularioCalendario sinAsignaturas = abrir(FormularioCalendario.class, dia(FormularioCalendario.class, 5, 3, 2027));
        // With no subjects, the form offers to create one; newSubject opens CrearAsignatura, and
        // cancel leaves the form open with its date.
        pulsar(sinAsignaturas, R.id.newSubject);
        assertEquals("CrearAsignatura", abierta(sinAsignaturas));
        pulsar(sinAsignaturas, R.id.cancel);
        assertEquals(2, ((DatePicker) sinAsignaturas.findViewById(R.id.form_calendario_fechaPicker)).getMonth());

        crearAsignatura("Física");
        FormularioCalendario vacio = abrir(FormularioCalendario.class, dia(FormularioCalendario.class, 5, 3, 2027));
        // Saving with no name shows errorNombreEvento in red inside the form rather than as a
        // toast, and opens nothing.
        pulsar(vacio, R.id.form_calendario_buttonGuardar);
        assertEquals(vacio.getString(R.string.errorNombreEvento), texto(vacio, R.id.errorTV));
        assertEquals(Color.RED, ((TextView) vacio.findViewById(R.id.errorTV)).getCurrentTextColor());
        assertNull(abierta(vacio));

        nuevoEvento("Examen", 5, 9, 5);
        // A name already used on another day is refused, and the row from the 5th stays unchanged.
        FormularioCalendario repetido = abrir(FormularioCalendario.class, dia(FormularioCalendario.class, 6, 3, 2027));
        rellenar(repetido, "Examen", "Física", "", "Tutoría", 10, 0);
        assertEquals(repetido.getString(R.string.errorNombreRepetidoAnyadirEvento), texto(repetido, R.id.errorTV));
        assertNull(abierta(repetido));
        assertEquals("Examen|Física|Aula 5|Examen|5|3|2027|9|5;", consulta(repetido.createEventosDB(),
                "SELECT nombre, asignatura, lugar, evento, dia, mes, anyo, hora, minuto FROM Eventos"));
    }

    @Test
    public void summaryShowsTheEventAndDeletesIt() {
        crearAsignatura("Física");
        nuevoEvento("Examen", 5, 9, 5);
        // The summary is opened with the day list's row text, time prefix included, and shows
        // every field, with the date as dd/MM/yyyy.
        Intent intent = con(ResumenEvento.class, "Nombre", "09:05 Examen");
        ResumenEvento resumen = abrir(ResumenEvento.class, intent);
        assertEquals("Examen", texto(resumen, R.id.resumen_evento_nombre));
        assertEquals("Física", texto(resumen, R.id.resumen_evento_asignatura));
        assertEquals("Aula 5", texto(resumen, R.id.resumen_evento_lugar));
        assertEquals("Examen", texto(resumen, R.id.resumen_evento_tipoEvento));
        assertEquals("05/03/2027", texto(resumen, R.id.resumen_evento_dia));
        assertEquals("09:05", texto(resumen, R.id.resumen_evento_hora));

        // Edit passes the bare name, without the time.
        pulsar(resumen, R.id.resumen_evento_botonEditarEvento);
        assertEquals("Examen", shadowOf(resumen).getNextStartedActivity().getStringExtra("Nombre"));

        // A confirmed delete returns to Plan, and the day list is empty afterwards.
        pulsar(resumen, R.id.resumen_evento_botonEliminarEvento);
        responder(true);
        assertEquals("Plan", abierta(resumen));
        DetalleDiaCalendario detalle = abrir(DetalleDiaCalendario.class, dia(DetalleDiaCalendario.class, 5, 3, 2027));
        assertEquals(0, lista(detalle).getAdapter().getCount());
    }

    @Test
    public void editFillsTheFormAndUpdatesOrRenamesTheRow() {
        crearAsignatura("Física");
        crearAsignatura("Lengua");
        nuevoEvento("Examen", 5, 9, 5);
        nuevoEvento("Otro", 6, 8, 0);
        Intent intent = con(EditarEvento.class, "Nombre", "Examen");
        EditarEvento editar = abrir(EditarEvento.class, intent);
        assertEquals("Examen", texto(editar, R.id.form_calendario_nombre));
        assertEquals("Física", ((Spinner) editar.findViewById(R.id.form_calendario_asignatura)).getSelectedItem());
        assertEquals("Aula 5", texto(editar, R.id.form_calendario_lugar));
        assertEquals("Examen", ((Spinner) editar.findViewById(R.id.form_calendario_tipoEventoSpinner)).getSelectedItem().toString());
        DatePicker fecha = (DatePicker) editar.findViewById(R.id.form_calendario_fechaPicker);
        assertEquals(5, fecha.getDayOfMonth());
        assertEquals(2, fecha.getMonth());
        assertEquals(9, (int) ((TimePicker) editar.findViewById(R.id.form_calendario_horaPicker)).getCurrentHour());

        // Saving under the same name updates that row in place.
        rellenar(editar, "Examen", "Lengua", "Aula 9", "Entrega", 10, 15);
        assertEquals("Plan", abierta(editar));
        editar = abrir(EditarEvento.class, intent);
        // Renaming to another event's name is refused with errorActualizarEvento and the form
        // stays open. Renaming to an unused name then succeeds and replaces the Examen row.
        rellenar(editar, "Otro", "Lengua", "Aula 9", "Entrega", 10, 15);
        assertEquals(editar.getString(R.string.errorActualizarEvento), ShadowToast.getTextOfLatestToast());
        assertNull(abierta(editar));
        rellenar(editar, "Final", "Lengua", "Aula 9", "Entrega", 10, 15);
        assertEquals("Plan", abierta(editar));

        // Final has replaced Examen with all the new values, and Otro is untouched.
        assertEquals("Final|Lengua|Aula 9|Entrega|10|15;Otro|Física|Aula 5|Examen|8|0;", consulta(editar.createEventosDB(),
                "SELECT nombre, asignatura, lugar, evento, hora, minuto FROM Eventos ORDER BY nombre"));

        // An evaluation's event keeps the reminder values that CrearAsignatura stored with it.
        crearAsignatura("Química", "Parcial", "100");
        EditarEvento evaluacion = abrir(EditarEvento.class, con(EditarEvento.class, "Nombre", "Parcial de Química"));
        rellenar(evaluacion, "Parcial de Química", "Química", "", "Examen", 12, 0);
        assertEquals("Plan", abierta(evaluacion));
        // The hour changes to 12, while recordatorio stays false and tiempoRecordatorio stays
        // empty.
        assertEquals("12|false|;", consulta(evaluacion.createEventosDB(),
                "SELECT hora, recordatorio, tiempoRecordatorio FROM Eventos WHERE nombre = 'Parcial de Química'"));
    }
}
