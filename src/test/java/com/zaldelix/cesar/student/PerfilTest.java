/*
 * Robolectric tests of the profile screen and of screens that share the same screenshot handling.
 * The profile name is edited, saved and reloaded. The picture is chosen from a popup menu, taken
 * by camera or picked from the gallery, then cropped and shown 60 px wide. The share menu item's
 * intent is read back, and the up and back actions are exercised on five screens. The tests
 * deliver activity results with receiveResult and inspect the started intents and the SP.png and
 * SPScreenshot.png files in the ZaldeLix folder on external storage.
 */
package com.zaldelix.cesar.student;

import static com.zaldelix.cesar.student.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Profile name and picture, share, up and back. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    private static File zaldelix(String nombre) {
        // Every file the tests check lives in the ZaldeLix folder at the root of external storage.
        return new File(Environment.getExternalStorageDirectory(), "ZaldeLix/" + nombre);
    }

    private static void guardarNombre(Profile perfil, String nombre) {
        // The edit button must enable the field and show the save button. Saving must disable the
        // field and hide the button again, and both states are asserted on each call.
        pulsar(perfil, R.id.editButton);
        EditText etName = (EditText) perfil.findViewById(R.id.etName);
        assertTrue(etName.isEnabled());
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.saveButton).getVisibility());
        etName.setText(nombre);
        pulsar(perfil, R.id.saveButton);
        assertFalse(etName.isEnabled());
        assertEquals(View.INVISIBLE, perfil.findViewById(R.id.saveButton).getVisibility());
    }

    @Test
    public void nameIsStoredAndTheLastOneSavedIsShownNextVisit() {
        Profile perfil = abrir(Profile.class);
        guardarNombre(perfil, "Ana");
        guardarNombre(perfil, "Eva");
        // A new Profile instance must show the last saved name, so the name is stored outside the
        // first activity, and the field starts disabled.
        EditText etName = (EditText) abrir(Profile.class).findViewById(R.id.etName);
        assertEquals("Eva", etName.getText().toString());
        assertFalse(etName.isEnabled());
    }

    /** Clicks the popup menu entry at this position: 0 take, 1 gallery. */
    private static IntentForResult elegirFoto(Profile perfil, int opcion) {
        pulsar(perfil, R.id.profilePic);
        // The popup menu opens in its own window. The last view in the window manager is taken as
        // its root, and listaDentro finds the list inside it.
        ShadowWindowManagerImpl ventanas = Shadow.extract(perfil.getSystemService(Context.WINDOW_SERVICE));
        List<View> vistas = ventanas.getViews();
        ListView menu = listaDentro(vistas.get(vistas.size() - 1));
        assertEquals(2, menu.getAdapter().getCount());
        // Position and id are both set to opcion: 0 picks the camera, 1 the gallery.
        menu.performItemClick(null, opcion, opcion);
        return shadowOf(perfil).getNextStartedActivityForResult();
    }

    private static Bitmap imagen(int lado) {
        return Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
    }

    private static int anchoMostrado(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.profilePic)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void pictureFromCameraOrGalleryIsCroppedAndShownRound() throws Exception {
        Profile perfil = abrir(Profile.class);
        IntentForResult camara = elegirFoto(perfil, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // The camera intent must ask for its output to be written to SP.png.
        assertEquals(Uri.fromFile(zaldelix("SP.png")), camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // An 80×80 PNG is put at SP.png before the OK result is delivered, so the activity finds a
        // file there.
        FileOutputStream salida = new FileOutputStream(zaldelix("SP.png"));
        imagen(80).compress(Bitmap.CompressFormat.PNG, 100, salida);
        salida.close();
        shadowOf(perfil).receiveResult(camara.intent, Activity.RESULT_OK, null);
        assertTrue(zaldelix("SP.png").exists());
        // Accepting the camera result must start a crop of that same SP.png file.
        IntentForResult recorte = shadowOf(perfil).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", recorte.intent.getAction());
        assertEquals(Uri.fromFile(zaldelix("SP.png")), recorte.intent.getData());

        // The crop result carries a 40×40 bitmap in the "data" extra. The screen then shows a
        // bitmap 60 px wide, so the shown width does not follow the cropped size.
        shadowOf(perfil).receiveResult(recorte.intent, Activity.RESULT_OK, new Intent().putExtra("data", imagen(40)));
        assertEquals(60, anchoMostrado(perfil));
        // A fresh Profile also shows a 60 px picture, so the cropped picture is kept past the
        // activity.
        assertEquals(60, anchoMostrado(abrir(Profile.class)));

        IntentForResult galeria = elegirFoto(perfil, 1);
        assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
        assertEquals("image/*", galeria.intent.getType());
        File elegida = new File(RuntimeEnvironment.getApplication().getCacheDir(), "elegida.png");
        salida = new FileOutputStream(elegida);
        imagen(30).compress(Bitmap.CompressFormat.PNG, 100, salida);
        salida.close();
        // With checkActivities(true), Robolectric refuses to start an activity that nothing
        // resolves. The crop after the gallery pick therefore cannot start, and the screen must
        // show the errorCrop toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(perfil).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegida)));
        assertTrue(zaldelix("SP.png").exists());
        assertEquals(perfil.getString(R.string.errorCrop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareItemSendsAScreenshotOfTheScreen() throws Exception {
        ListaAsignaturas lista = abrir(ListaAsignaturas.class);
        // Idling lets the options menu be created before its share item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShareActionProvider proveedor = (ShareActionProvider) MenuItemCompat.getActionProvider(
                shadowOf(lista).getOptionsMenu().findItem(R.id.action_share));
        assertTrue(proveedor != null);
        // The provider's share intent is held in the support library's ActivityChooserModel, keyed
        // by the share history file name, and is read back here through reflection.
        Class<?> modelo = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = modelo.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object datos = get.invoke(null, lista, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = modelo.getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent envio = (Intent) getIntent.invoke(datos);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("image/*", envio.getType());
        // Opening the screen must already have saved the screenshot file.
        assertTrue(zaldelix("SPScreenshot.png").exists());
        // The receiving app opens the stream Uri through its content resolver.
        InputStream leido = lista.getContentResolver().openInputStream((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM));
        // The stream must yield as many bytes as the file holds, so the Uri points at the whole
        // screenshot.
        assertEquals(zaldelix("SPScreenshot.png").length(), leido.readAllBytes().length);
        leido.close();
    }

    @Test
    public void upAndBackDeleteTheScreenshotAndFinish() {
        Class<?>[] pantallas = {Plan.class, ResumenEvento.class, VerNotasAsignatura.class, EditarTimetable.class, Timetable.class};
        for (Class<?> pantalla : pantallas) {
            for (boolean arriba : new boolean[]{true, false}) {
                // The same extras go to all five screens, covering what each of them reads when it
                // starts.
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), pantalla)
                        .putExtra("Nombre", "00:00 X").putExtra("Position", 0).putExtra("nombre_asignatura", "X");
                BaseActivity a = (BaseActivity) abrir(pantalla.asSubclass(Activity.class), intent);
                assertTrue(zaldelix("SPScreenshot.png").exists());
                // When arriba is true, the home menu item is selected (Up); otherwise a back key
                // press is sent.
                if (arriba) a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                else a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Both ways out must delete the screenshot and finish the screen. The screen's
                // name is passed as the assertion message.
                assertFalse(pantalla.getSimpleName(), zaldelix("SPScreenshot.png").exists());
                assertTrue(pantalla.getSimpleName(), a.isFinishing());
                // Only Up from Timetable is checked to start MainActivity.
                if (arriba && pantalla == Timetable.class) assertEquals("MainActivity", abierta(a));
            }
        }
    }
}
