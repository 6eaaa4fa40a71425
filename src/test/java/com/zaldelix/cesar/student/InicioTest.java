/*
 * Robolectric tests of how the app starts, from the splash screen to the main menu. The splash
 * activity is found through the package manager's launcher entry instead of being named. The first
 * test checks that the splash title has a custom font and that the splash steps through eight
 * loading frames, 70 ms apart, before it starts MainActivity and finishes. The second test checks
 * that each of the four main-menu buttons starts its own screen, using the Pantallas helpers.
 */
package com.zaldelix.cesar.student;

import static com.zaldelix.cesar.student.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The splash and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /** Starts the app as the phone's launcher does; the README's start command runs this. */
    @Test
    public void splashShowsEachFrameInTurnThenOpensMainActivity() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(contexto.getPackageName());
        // resolveActivity picks the activity declared for MAIN with the LAUNCHER category in this
        // package, so the test follows the manifest. If nothing matches, this line throws a
        // NullPointerException and the test fails.
        String inicio = contexto.getPackageManager().resolveActivity(lanzador, 0).activityInfo.name;
        System.out.println("Launcher activity: " + inicio);
        Activity splash = Robolectric.buildActivity(Class.forName(inicio).asSubclass(Activity.class), lanzador)
                .setup().get();
        ImageView iv = (ImageView) splash.findViewById(R.id.ivLoading);
        TextView titulo = (TextView) splash.findViewById(R.id.tvSP);
        // A typeface other than Typeface.DEFAULT shows that the title was given a font of its own.
        assertTrue(titulo.getTypeface() != null && titulo.getTypeface() != Typeface.DEFAULT);
        // Before the looper advances, nothing may have been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());

        int[] frames = {R.drawable.load1, R.drawable.load2, R.drawable.load3, R.drawable.load4,
                R.drawable.load5, R.drawable.load6, R.drawable.load7, R.drawable.load8};
        for (int frame : frames) {
            // Each 70 ms step of the main looper must show exactly the next frame, in order from
            // load1 to load8. getCreatedFromResId tells which resource the current drawable was
            // loaded from.
            ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
            assertEquals(frame, shadowOf(iv.getDrawable()).getCreatedFromResId());
            System.out.println("Shown: " + splash.getResources().getResourceEntryName(frame));
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // One more 70 ms step after the eighth frame, 630 ms in all, is when MainActivity must be
        // started.
        ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        System.out.println("Opened: " + next.getComponent().getShortClassName() + "; splash finished");
    }

    @Test
    public void eachMenuButtonOpensItsScreen() {
        MainActivity main = abrir(MainActivity.class);
        // botones and pantallas are parallel arrays, so button i must open screen i.
        int[] botones = {R.id.botonPerfil, R.id.botonAsignaturas, R.id.botonCalendario, R.id.botonHorario};
        Class<?>[] pantallas = {Profile.class, ListaAsignaturas.class, Plan.class, Timetable.class};
        for (int i = 0; i < botones.length; i++) {
            pulsar(main, botones[i]);
            // abierta takes the started intent off the shadow's queue, so each pass only sees the
            // intent from its own click.
            assertEquals(pantallas[i].getSimpleName(), abierta(main));
        }
    }
}
