/*
 * Drives the subject screens the way a user would, under Robolectric, and checks both what they
 * show and the rows left in the subjects, evaluations and events tables. ponerNota walks from a
 * subject's marks to the form that stores one, and rellenarFila fills one row of the evaluation
 * editor. filas, bd and eventos read back list rows and table contents for comparison. The
 * expected query strings put a bar between columns and a semicolon after each row, so an empty
 * table reads as the empty string.
 */
package com.zaldelix.cesar.student;

import static com.zaldelix.cesar.student.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Subjects, evaluations and marks. */
@RunWith(RobolectricTestRunner.class)
public class AsignaturasTest {

    /** Enters a mark the way the user does: VerNotasAsignatura, add mark, AnadirNota, SetNotaEval. */
    private static SetNotaEval ponerNota(String asignatura, String evaluacion, String nota, String sobre) {
        // The mark form is reached only by choosing an evaluation, so the intent names the subject
        // and that subject's evaluation list is then searched for the one wanted.
        VerNotasAsignatura ver = abrir(VerNotasAsignatura.class, con(VerNotasAsignatura.class, "nombre_asignatura", asignatura));
        ver.onClick_buttonAddNota(null);
        AnadirNota anadir = seguir(ver, AnadirNota.class);
        ListView evals = (ListView) anadir.findViewById(R.id.ListaEvals);
        // Every row whose item equals the name is clicked; the editor refuses repeated evaluation
        // names, as createRejectsEmptyNamesAndRepeatedEvaluations checks, so at most one row
        // matches.
        for (int i = 0; i < evals.getAdapter().getCount(); i++) {
            if (evals.getAdapter().getItem(i).equals(evaluacion)) evals.performItemClick(null, i, i);
        }
        SetNotaEval set = seguir(anadir, SetNotaEval.class);
        // The title proves that the form opened for the clicked evaluation and not for another
        // row.
        assertEquals(evaluacion, ((TextView) set.findViewById(R.id.textNombreEval)).getText().toString());
        escribir(set, R.id.boxNota, nota);
        escribir(set, R.id.boxSobre, sobre);
        // Returned so the caller can read the toast or the screen this form opened.
        set.guardarNota(null);
        return set;
    }

    /**
     * toString lets rows of any item type compare as the text the list shows.
     */
    private static List<String> filas(Activity a, int id) {
        Adapter adapter = ((ListView) a.findViewById(id)).getAdapter();
        List<String> filas = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) filas.add(adapter.getItem(i).toString());
        return filas;
    }

    private static SQLiteDatabase bd() {
        // Opens the same database name and version that the app writes to, so the test sees the
        // rows exactly as stored.
        return new DatabaseAsignaturas(RuntimeEnvironment.getApplication(), "DBAsignaturas", null, 1).getReadableDatabase();
    }

    private static String eventos(BaseActivity a) {
        // Ordered by name so the expected string does not depend on insertion order.
        return consulta(a.createEventosDB(), "SELECT nombre, asignatura, dia, mes, anyo FROM Eventos ORDER BY nombre");
    }

    private static ViewGroup fila(CrearAsignatura crear, int i) {
        return (ViewGroup) ((ViewGroup) crear.findViewById(R.id.linearLayoutEvaluacion)).getChildAt(i);
    }

    /**
     * Month index 2 is March, because DatePicker counts months from zero, so every row falls in
     * March 2027.
     */
    private static void rellenarFila(CrearAsignatura crear, int i, String nombre, String peso, int dia) {
        ((EditText) fila(crear, i).findViewById(R.id.boxNombreEval)).setText(nombre);
        ((EditText) fila(crear, i).findViewById(R.id.boxPesoEval)).setText(peso);
        ((DatePicker) fila(crear, i).findViewById(R.id.eval_fechaPicker)).updateDate(2027, 2, dia);
    }

    @Test
    public void profileSortsSubjectsByFinalMark() {
        Profile vacio = abrir(Profile.class);
        // With no subjects, the list holds a single row with the create text; tapping it opens
        // CrearAsignatura and closes Profile.
        assertEquals(List.of(vacio.getString(R.string.crear)), filas(vacio, R.id.lvSubjects));
        ListView crear = (ListView) vacio.findViewById(R.id.lvSubjects);
        crear.performItemClick(null, 0, 0);
        assertEquals("CrearAsignatura", abierta(vacio));
        assertTrue(vacio.isFinishing());

        // Weighted finals: Notable is 0.6 × 8 + 0.4 × 5 = 6.8, Honor is 10, Minimo is 0.2 × 4 +
        // 0.7 × 4 + 0.1 × 4 = 4.0 and Suspenso is 2, while Sin evaluar has no evaluations.
        crearAsignatura("Notable", "Parcial", "60", "Final", "40");
        ponerNota("Notable", "Parcial", "8", "10");
        ponerNota("Notable", "Final", "5", "10");
        crearAsignatura("Honor", "Unico", "100");
        ponerNota("Honor", "Unico", "10", "10");
        crearAsignatura("Minimo", "Teoria", "20", "Practica", "70", "Trabajo", "10");
        for (String eval : new String[]{"Teoria", "Practica", "Trabajo"}) ponerNota("Minimo", eval, "4", "10");
        crearAsignatura("Suspenso", "Unico", "100");
        ponerNota("Suspenso", "Unico", "2", "10");
        crearAsignatura("Sin evaluar");

        Profile perfil = abrir(Profile.class);
        List<String> verdes = filas(perfil, R.id.lvSubjects);
        // Only Honor and Notable go to the first list, highest final first. Minimo at 4.0 lands in
        // the second list, Suspenso in the third, and the subject with no evaluations in the
        // fourth, shown by name alone.
        assertEquals(2, verdes.size());
        assertTrue(verdes.get(0).startsWith("Honor \n") && verdes.get(0).endsWith(" 10.0"));
        assertTrue(verdes.get(1).startsWith("Notable \n") && verdes.get(1).contains(" 6.8"));
        assertTrue(filas(perfil, R.id.lvSubjects2).get(0).startsWith("Minimo \n") && filas(perfil, R.id.lvSubjects2).get(0).endsWith(" 4.0"));
        assertTrue(filas(perfil, R.id.lvSubjects3).get(0).startsWith("Suspenso \n"));
        assertEquals(List.of("Sin evaluar"), filas(perfil, R.id.lvSubjects4));

        ListView lista = (ListView) perfil.findViewById(R.id.lvSubjects);
        // Row 1 is Notable; its text is drawn in opaque green, and tapping it passes the subject's
        // name on.
        TextView verde = (TextView) lista.getAdapter().getView(1, null, lista);
        assertEquals(0xFF00CC00, verde.getCurrentTextColor());
        lista.performItemClick(null, 1, 1);
        assertEquals("Notable", shadowOf(perfil).getNextStartedActivity().getStringExtra("nombre_asignatura"));
    }

    @Test
    public void listShowsSubjectsOpensThemAndDeletesAll() {
        crearAsignatura("Cálculo II", "Parcial", "100");
        ListaAsignaturas lista = abrir(ListaAsignaturas.class);
        // The row shows the name and then, on a tab-indented line, the group Troncal.
        assertEquals(List.of("Cálculo II \n\t\t\tTroncal"), filas(lista, R.id.listaAsignaturas));
        ((ListView) lista.findViewById(R.id.listaAsignaturas)).performItemClick(null, 0, 0);
        assertEquals("Cálculo II", shadowOf(lista).getNextStartedActivity().getStringExtra("nombre_asignatura"));
        pulsar(lista, R.id.buttonAnadirAsig);
        assertEquals("CrearAsignatura", abierta(lista));

        // Answering no to the confirmation leaves the subject in place. Answering yes empties both
        // tables, finishes the list and restarts it with no rows.
        pulsar(lista, R.id.delete);
        responder(false);
        assertEquals("Cálculo II|Troncal;", consulta(bd(), "SELECT * FROM Asignaturas"));
        pulsar(lista, R.id.delete);
        responder(true);
        assertEquals("", consulta(bd(), "SELECT * FROM Asignaturas"));
        assertEquals("", consulta(bd(), "SELECT * FROM Evaluaciones"));
        assertTrue(lista.isFinishing());
        assertEquals(List.of(), filas(seguir(lista, ListaAsignaturas.class), R.id.listaAsignaturas));
    }

    /** Física, Optativa: Parcial 40 % on 5 March 2027 and Final 60 % on 20 March, a third row removed. */
    private static CrearAsignatura crearFisica() {
        CrearAsignatura crear = abrir(CrearAsignatura.class);
        escribir(crear, R.id.boxNombreAsig, "Física");
        elegir(crear, R.id.spinnerAgrup, "Optativa");
        // Three rows are added and one is deleted, leaving the two that rellenarFila fills.
        crear.addEvaluacion(null);
        crear.addEvaluacion(null);
        crear.addEvaluacion(null);
        crear.deleteEvaluacion(null);
        rellenarFila(crear, 0, "Parcial", "40", 5);
        rellenarFila(crear, 1, "Final", "60", 20);
        crear.guardarAsignatura(null);
        return crear;
    }

    @Test
    public void createStoresSubjectEvaluationsAndTheirEvents() {
        CrearAsignatura crear = crearFisica();
        assertEquals("ListaAsignaturas", abierta(crear));
        assertEquals("Física|Optativa;", consulta(bd(), "SELECT * FROM Asignaturas"));
        // Evaluations keep the picker's zero-based month 2 for March and a mark of 0 until one is
        // entered. The events built from them are named "<evaluation> de <subject>" and carry
        // month 3.
        assertEquals("Final|60|20|2|2027|0|Física;Parcial|40|5|2|2027|0|Física;",
                consulta(bd(), "SELECT * FROM Evaluaciones ORDER BY nombreEval"));
        assertEquals("Final de Física|Física|20|3|2027;Parcial de Física|Física|5|3|2027;", eventos(crear));
    }

    @Test
    public void createRejectsEmptyNamesAndRepeatedEvaluations() {
        // Without a subject name, the save is refused with a toast, nothing opens and no subject
        // row is written.
        CrearAsignatura sinNombre = abrir(CrearAsignatura.class);
        sinNombre.addEvaluacion(null);
        rellenarFila(sinNombre, 0, "Parcial", "40", 5);
        sinNombre.guardarAsignatura(null);
        assertEquals(sinNombre.getString(R.string.errorNombreAsig), ShadowToast.getTextOfLatestToast());
        assertNull(abierta(sinNombre));
        assertEquals("", consulta(bd(), "SELECT * FROM Asignaturas"));

        CrearAsignatura crear = abrir(CrearAsignatura.class);
        escribir(crear, R.id.boxNombreAsig, "Física");
        for (int i = 0; i < 3; i++) crear.addEvaluacion(null);
        // The row with an empty name raises errorEval and the second Final raises errorEval2. Only
        // the first Final, at 60, is stored and gets an event.
        rellenarFila(crear, 0, "", "40", 5);
        rellenarFila(crear, 1, "Final", "60", 20);
        rellenarFila(crear, 2, "Final", "30", 21);
        crear.guardarAsignatura(null);
        assertTrue(ShadowToast.showedToast(crear.getString(R.string.errorEval)));
        assertTrue(ShadowToast.showedToast(crear.getString(R.string.errorEval2)));
        assertEquals("Final|60;", consulta(bd(), "SELECT nombreEval, peso FROM Evaluaciones"));
        assertEquals("Final de Física|Física|20|3|2027;", eventos(crear));
    }

    @Test
    public void editLoadsTheSubjectAndRewritesItsEvaluations() {
        abierta(crearFisica());
        // Parcial gets 8 out of 10 so the test can see whether editing keeps the mark.
        ponerNota("Física", "Parcial", "8", "10");
        VerNotasAsignatura ver = abrir(VerNotasAsignatura.class, con(VerNotasAsignatura.class, "nombre_asignatura", "Física"));
        ver.onClick_buttonModAsig(null);
        CrearAsignatura editar = seguir(ver, CrearAsignatura.class);
        assertEquals("Física", ((EditText) editar.findViewById(R.id.boxNombreAsig)).getText().toString());
        assertEquals("Optativa", ((Spinner) editar.findViewById(R.id.spinnerAgrup)).getSelectedItem());
        assertEquals(2, ((ViewGroup) editar.findViewById(R.id.linearLayoutEvaluacion)).getChildCount());
        // Rows may load in any order, so each one is turned into name|weight|day/month/year and
        // the list is sorted; the month again reads 2 for March.
        List<String> cargadas = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            DatePicker fecha = (DatePicker) fila(editar, i).findViewById(R.id.eval_fechaPicker);
            cargadas.add(((EditText) fila(editar, i).findViewById(R.id.boxNombreEval)).getText() + "|"
                    + ((EditText) fila(editar, i).findViewById(R.id.boxPesoEval)).getText() + "|"
                    + fecha.getDayOfMonth() + "/" + fecha.getMonth() + "/" + fecha.getYear());
        }
        java.util.Collections.sort(cargadas);
        assertEquals(List.of("Final|60|20/2/2027", "Parcial|40|5/2/2027"), cargadas);

        // Final goes, Parcial keeps its mark at a new weight and Examen is new.
        elegir(editar, R.id.spinnerAgrup, "Libre");
        // One row is deleted and one added, then both remaining rows are refilled, so they hold
        // Parcial and Examen whichever row was removed.
        editar.deleteEvaluacion(null);
        editar.addEvaluacion(null);
        rellenarFila(editar, 0, "Parcial", "30", 5);
        rellenarFila(editar, 1, "Examen", "70", 9);
        editar.guardarAsignatura(null);
        assertEquals("ListaAsignaturas", abierta(editar));
        assertEquals("Física|Libre;", consulta(bd(), "SELECT * FROM Asignaturas"));
        // Parcial keeps its mark of 8 because its name is unchanged, and Examen starts at 0. Final
        // and its event are gone, and the events carry the new dates.
        assertEquals("Examen|70|9|2|2027|0|Física;Parcial|30|5|2|2027|8|Física;",
                consulta(bd(), "SELECT * FROM Evaluaciones ORDER BY nombreEval"));
        assertEquals("Examen de Física|Física|9|3|2027;Parcial de Física|Física|5|3|2027;", eventos(editar));
    }

    @Test
    public void marksShowWeightedFinalAndDeleteRemovesEverything() {
        crearAsignatura("Física", "Parcial", "60", "Final", "40");
        ponerNota("Física", "Parcial", "8", "10");
        ponerNota("Física", "Final", "5", "10");
        VerNotasAsignatura ver = abrir(VerNotasAsignatura.class, con(VerNotasAsignatura.class, "nombre_asignatura", "Física"));
        // The two evaluation rows come first and the final line last; 0.6 × 8 + 0.4 × 5 = 6.80,
        // shown with two decimals.
        List<String> notas = filas(ver, R.id.ListaNotas);
        assertEquals(3, notas.size());
        assertTrue(notas.contains("Parcial \n\t\tPeso: 60% \n\t\tNota: 8.00"));
        assertEquals("Nota final: 6.80", notas.get(2));

        // Once confirmed, deleting a subject removes its row, its evaluations and their events,
        // then returns to the list.
        ver.onClick_buttonEliAsig(null);
        responder(true);
        assertEquals("ListaAsignaturas", abierta(ver));
        assertEquals("", consulta(bd(), "SELECT * FROM Asignaturas"));
        assertEquals("", consulta(bd(), "SELECT * FROM Evaluaciones"));
        assertEquals("", eventos(ver));
    }

    @Test
    public void markIsStoredOutOfTenAndChecked() {
        crearAsignatura("Física", "Parcial", "100");
        // Marks are scaled to ten: 7 out of 20 gives 7 × 10 / 20 = 3.5.
        SetNotaEval set = ponerNota("Física", "Parcial", "7", "20");
        assertEquals("ListaAsignaturas", abierta(set));
        assertEquals("3.5;", consulta(bd(), "SELECT nota FROM Evaluaciones"));

        // An empty mark gives errorNota, and -1, or 21 out of 20, gives errorNotaEntre. startsWith
        // allows extra text after the message. Each refused save opens nothing and leaves 3.5
        // stored.
        String[][] malas = {{"", "10", "errorNota"}, {"-1", "10", "errorNotaEntre"}, {"21", "20", "errorNotaEntre"}};
        for (String[] mala : malas) {
            set = ponerNota("Física", "Parcial", mala[0], mala[1]);
            int error = mala[2].equals("errorNota") ? R.string.errorNota : R.string.errorNotaEntre;
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(set.getString(error)));
            assertNull(abierta(set));
        }
        assertEquals("3.5;", consulta(bd(), "SELECT nota FROM Evaluaciones"));
    }
}
