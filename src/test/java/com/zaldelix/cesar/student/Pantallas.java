/*
 * Static helpers shared by the tests. They start activities through Robolectric, report which
 * screen an activity started, fill in and click views, flatten query results into one string,
 * answer the latest dialog, and create a subject through the CrearAsignatura screen. seguir and
 * abierta read shadowOf(activity).getNextStartedActivity(), which removes that intent from the
 * shadow's queue. Each started intent can therefore be inspected only once, by whichever helper
 * reads it first.
 */
package com.zaldelix.cesar.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: starts screens and works their views the way a user does. */
final class Pantallas {

    private Pantallas() {
    }

    static <T extends Activity> T abrir(Class<T> pantalla, Intent intent) {
        // setup() drives the activity through create, start and resume, so its views exist and are
        // laid out before it is returned.
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    static <T extends Activity> T abrir(Class<T> pantalla) {
        return abrir(pantalla, new Intent(RuntimeEnvironment.getApplication(), pantalla));
    }

    /** An intent for this screen with one text extra. */
    static Intent con(Class<?> pantalla, String extra, String valor) {
        return new Intent(RuntimeEnvironment.getApplication(), pantalla).putExtra(extra, valor);
    }

    /** Opens the screen with the intent that the previous one started. */
    static <T extends Activity> T seguir(Activity desde, Class<T> pantalla) {
        Intent siguiente = shadowOf(desde).getNextStartedActivity();
        // The failure message names the expected screen and shows the intent that was actually
        // started, or null if none was.
        if (siguiente == null || !siguiente.getComponent().getClassName().equals(pantalla.getName())) {
            throw new AssertionError("expected " + pantalla.getSimpleName() + ", started " + siguiente);
        }
        return abrir(pantalla, siguiente);
    }

    static String abierta(Activity desde) {
        Intent siguiente = shadowOf(desde).getNextStartedActivity();
        // For a class in the app's package, the short class name keeps a leading dot, for example
        // ".Profile". substring(1) drops that dot so the result matches getSimpleName. The method
        // returns null when nothing was started.
        return siguiente == null ? null : siguiente.getComponent().getShortClassName().substring(1);
    }

    /** The first ListView inside this view, or the view itself when it is one. */
    static ListView listaDentro(View vista) {
        if (vista instanceof ListView) return (ListView) vista;
        // This is a depth-first search in child order. For a view that is not a ViewGroup, the
        // loop condition fails at once and the search falls through to null.
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            ListView encontrada = listaDentro(((ViewGroup) vista).getChildAt(i));
            if (encontrada != null) return encontrada;
        }
        return null;
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The rows of a query, columns joined by "|", each row ended by ";". */
    static String consulta(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        StringBuilder filas = new StringBuilder();
        while (c.moveToNext()) {
            // Columns are joined by "|" with no leading separator. For example, rows (1, a) and
            // (2, b) give "1|a;2|b;", and an empty result gives "".
            for (int i = 0; i < c.getColumnCount(); i++) filas.append(i == 0 ? "" : "|").append(c.getString(i));
            filas.append(";");
        }
        // The cursor is closed only after every row has been read.
        c.close();
        return filas.toString();
    }

    static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Selects the spinner entry with this text. */
    static void elegir(Activity a, int id, String texto) {
        Spinner spinner = (Spinner) a.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The loop does not break. If several entries match, the last match is selected; if
            // none match, the selection stays unchanged.
            if (spinner.getItemAtPosition(i).toString().equals(texto)) spinner.setSelection(i);
        }
    }

    /** Answers the dialog on screen: Yes or No. */
    static void responder(boolean si) {
        // Idling first lets a dialog requested by the last click appear before getLatestDialog
        // reads it. Idling again after the click runs whatever the button queued before the caller
        // checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(si ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates a subject through CrearAsignatura: name, then evaluation name and weight pairs. */
    static void crearAsignatura(String nombre, String... evaluaciones) {
        CrearAsignatura crear = abrir(CrearAsignatura.class);
        escribir(crear, R.id.boxNombreAsig, nombre);
        ViewGroup filas = (ViewGroup) crear.findViewById(R.id.linearLayoutEvaluacion);
        // Arguments are read in pairs: ("Final", "60", "Lab", "40") adds two rows. An odd count
        // fails on evaluaciones[i + 1].
        for (int i = 0; i < evaluaciones.length; i += 2) {
            // addEvaluacion appends a row, so the newest row is the last child of the container.
            crear.addEvaluacion(null);
            ViewGroup fila = (ViewGroup) filas.getChildAt(filas.getChildCount() - 1);
            ((EditText) fila.findViewById(R.id.boxNombreEval)).setText(evaluaciones[i]);
            ((EditText) fila.findViewById(R.id.boxPesoEval)).setText(evaluaciones[i + 1]);
        }
        // The save handler is called directly with a null View instead of through a click.
        crear.guardarAsignatura(null);
        // This call only drains the intent the save started, so a later abierta or seguir does not
        // pick it up.
        abierta(crear);
    }
}
