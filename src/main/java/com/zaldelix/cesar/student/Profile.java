/*
 * Shows the student profile: a round photo loaded from one fixed image file, a name kept in the
 * Perfil table of the profile database, and the subjects from DBAsignaturas split into four lists
 * by their weighted final mark. onCreate wires the views, then inicializarDatosFromDB fills photo
 * and name, and inicializarListasFromDB runs the subject query, which fills listaAsignaturas and
 * listaNotas in step, before displayResultsList sorts and distributes them. Photo changes go
 * through popUpMenu, an external camera or gallery activity and onActivityResult, which rotates,
 * saves and shows the image. Tapping a subject opens VerNotasAsignatura with its name, or
 * CrearAsignatura when there are none.
 */
package com.zaldelix.cesar.student;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Profile extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Opened and closed inside each openAndQueryDatabase call, so it is not left open outside that
     * call.
     */
    SQLiteDatabase bd;
    /**
     * Assigned only in displayResultsList and null until it has run; inicializarListasFromDB
     * relies on that order when it sets the click listeners.
     */
    ListView listaAsig, listaAsigAprobadas, listaAsigSuspendidas, listaAsigMinimo;

    private ImageView imageView;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the three
     * values only need to differ from each other.
     */
    private final int SELECT_PHOTO = 1;
    private final int TAKE_PHOTO = 3;
    private final int PIC_CROP = 2;
    /**
     * One file holds the profile photo: the camera writes into it through outputFileUri, it is
     * read on start when it exists, and TAKE_PHOTO decodes it from this path.
     */
    private final String path = Environment.getExternalStorageDirectory()+"/ZaldeLix/SP.png";
    private final File file = new File(path);
    private final Uri outputFileUri = Uri.fromFile(file);
    /**
     * Last name read from Perfil, or empty when the table has no rows.
     */
    private String name = "";

    /**
     * Gets one display string per subject, while listaNotas gets one mark string per subject in
     * the same order, "-1" for a subject without evaluations; displayResultsList depends on the
     * two staying index-aligned.
     */
    private ArrayList<String> listaAsignaturas = new ArrayList<String>();
    private ArrayList<String> listaEvaluaciones = new ArrayList<String>();
    private ArrayList<String> listaNotas = new ArrayList<String>();

    /**
     * Set when no subject exists, so onItemClick treats any tap on the placeholder row as a
     * request to create a subject.
     */
    boolean sin_asignaturas = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // Initializing Action bar
        ActionBar actionBar = getSupportActionBar();
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.bProfile));

        try {
            // Creates the profile database on first use so the Perfil query in
            // inicializarDatosFromDB has a handle; any exception here is ignored.
            if (getProfileDB() == null) setProfileDB(createProfileDB());
        }catch (Exception e){}

        // inicializamos imagen de perfil
        imageView = (ImageView) findViewById(R.id.profilePic);

        // Final so the click listeners below can use them.
        final EditText etName = (EditText) findViewById(R.id.etName);
        final ImageButton editB = (ImageButton) findViewById(R.id.editButton);
        final ImageButton saveB = (ImageButton) findViewById(R.id.saveButton);

        inicializarDatosFromDB(etName,editB,saveB);

        // Click en boton Cambiar foto
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                popUpMenu();
            }
        });

        // Click en el boton lapiz
        editB.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                try {
                    // Swaps the pencil for the save button, unlocks the field and forces the soft
                    // keyboard open for it.
                    editB.setVisibility(View.INVISIBLE);
                    saveB.setVisibility(View.VISIBLE);
                    etName.setEnabled(true);

                    // Mostramos el teclado
                    InputMethodManager inputMethodManager= (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(etName.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                } catch (Exception e) {
                }
            }
        });

        // Click en el boton guardar
        saveB.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Stores the typed text, even when empty, then locks the field again; on a later
                // start inicializarDatosFromDB shows the last Perfil row.
                insertProfile(getProfileDB(),etName.getText().toString());
                etName.setEnabled(false);
                editB.setVisibility(View.VISIBLE);
                saveB.setVisibility(View.INVISIBLE);

            }
        });

        inicializarListasFromDB();

    }

    /**
     * Shows the saved photo and the stored name. Both steps share one try, so an exception while
     * decoding or rounding the photo also skips the name step and leaves the buttons as the layout
     * set them.
     */
    public void inicializarDatosFromDB(EditText etName, ImageButton editB, ImageButton saveB) {
        // Inicializamos los elementos de la interfaz

        try {
            // Only when the photo file exists; otherwise the ImageView keeps its layout image.
            if(file.exists()) {
                InputStream imageStream = getContentResolver().openInputStream(outputFileUri);
                Bitmap b = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                b = getRoundedShape(b);
                imageView.setImageBitmap(b);
            }

            // COMPROBAR NOMBRE EN SQLITE
            if(etName.getText().toString().equals("")) {
                Cursor c = getProfileDB().rawQuery(" SELECT nombre FROM Perfil ", null);
                // moveToLast takes the last row in query order; with no rows name stays as it was,
                // initially empty.
                if (c.moveToLast()) name = c.getString(0);
                c.close();
                etName.setText(name);
                etName.setEnabled(false);
                saveB.setVisibility(View.INVISIBLE);
                editB.setVisibility(View.VISIBLE);
            }
            else{
                etName.setEnabled(true);
                saveB.setVisibility(View.VISIBLE);
                editB.setVisibility(View.INVISIBLE);
            }

        }catch (Exception e){}
    }

    /**
     * Order matters: openAndQueryDatabase fills the subject and mark lists, displayResultsList
     * distributes them and assigns the four ListView fields, and only then can the placeholder and
     * the listeners be set.
     */
    public void inicializarListasFromDB(){
        openAndQueryDatabase();
        displayResultsList();

        // With no subjects every list is empty, so the first list instead shows one "crear" entry
        // and sin_asignaturas makes any tap open CrearAsignatura.
        if(listaAsignaturas.size()==0){
            ArrayList<String> crear = new ArrayList<String>();
            crear.add(getString(R.string.crear));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, crear);
            listaAsigAprobadas.setAdapter(adapter);
            listaAsigAprobadas.setTextFilterEnabled(true);
            sin_asignaturas = true;
        }

        listaAsigAprobadas.setOnItemClickListener(this);
        listaAsigSuspendidas.setOnItemClickListener(this);
        listaAsigMinimo.setOnItemClickListener(this);
        listaAsig.setOnItemClickListener(this);
    }

    /**
     * For each subject row it fetches the final mark through openAndQueryMarksDatabase and appends
     * one display string to listaAsignaturas and one mark string to listaNotas.
     */
    private void openAndQueryDatabase() {
        try {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbHelper.getWritableDatabase();

            String sqlQuery = "SELECT nombreAsig FROM Asignaturas";

            Cursor cursor = bd.rawQuery(sqlQuery, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String nombre = cursor.getString(cursor.getColumnIndex("nombreAsig"));
                    // Opens a second connection per subject while this cursor is still open.
                    String nota = openAndQueryMarksDatabase(nombre);

                    // A subject with a mark gets its name, " \n", a run of tabs and the final-mark
                    // label; onItemClick splits on " \n" to get the name back. Example: "Física"
                    // with 7.5 becomes "Física \n" + tabs + label + " 7.5".
                    if (nota!="") listaAsignaturas.add(nombre +  " \n" + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" + getString(R.string.notaFinal) + " " + nota);
                    else{
                        // "-1" stands for no evaluations; displayResultsList sends it to the
                        // uncoloured last list because it is below 0.
                        if (nota=="") listaNotas.add("-1");
                        listaAsignaturas.add(nombre);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();
        } finally {
            // Closes the connection whether the query succeeded or threw; the lists keep whatever
            // rows were added before an error.
            if (bd != null) bd.close();
        }
    }

    /**
     * Returns the weighted sum of the subject's evaluation marks, rounded to two decimals as
     * VerNotasAsignatura shows it, as a string, or "" when it has no evaluations. A mark, when
     * present, is also appended to listaNotas and listaEvaluaciones.
     */
    private String openAndQueryMarksDatabase(String nombreAsignatura) {
        String notaFinal = "";
        // Its own connection, so the bd field that openAndQueryDatabase is still reading keeps
        // its handle and is closed there.
        SQLiteDatabase bd = null;
        try {
            DatabaseAsignaturas dbHelper = new DatabaseAsignaturas(this, "DBAsignaturas", null, 1);
            bd = dbHelper.getWritableDatabase();

            String sqlQuery = "SELECT nombreEval, nota, peso FROM Evaluaciones WHERE nombreAsignatura=?";

            Cursor cursor = bd.rawQuery(sqlQuery, new String[]{nombreAsignatura});

            if (cursor != null && cursor.moveToFirst()) {
                Double notaTotal = 0.0;
                do {
                    Double nota =  cursor.getDouble(cursor.getColumnIndex("nota"));
                    int peso = cursor.getInt(cursor.getColumnIndex("peso"));

                    // Weighted sum with peso as a percentage: marks 6 at 40 and 8 at 60 give 0.4*6
                    // + 0.6*8 = 7.2.
                    notaTotal = notaTotal + ((peso / 100.0) * nota);
                } while (cursor.moveToNext());
                // Rounds to two decimals: 7.236 becomes 723.6, then 724, then 7.24.
                notaTotal = Math.round(notaTotal * 100) / 100.0;
                listaEvaluaciones.add(getString(R.string.verNotaFinal) + notaTotal);

                notaFinal = Double.toString(notaTotal);
                // Added here, which is why openAndQueryDatabase adds "-1" only when the result is
                // empty.
                listaNotas.add(notaFinal);
            }
            cursor.close();

        } catch (SQLiteException se) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.errorAlumnos), Toast.LENGTH_LONG).show();
        } finally {
            if (bd != null) bd.close();
        }
        return notaFinal;
    }

    /**
     * Sorts subjects by their mark string, then splits them into four lists by mark range and
     * binds each to its ListView with its own text colour.
     */
    private void displayResultsList() {

        // Vamos a ordenar en 5 listas
        ArrayList<String> listaAsignaturasMatricula = new ArrayList<String>();
        ArrayList<String> listaAsignaturasAprobadas = new ArrayList<String>();
        ArrayList<String> listaAsignaturasMinimo = new ArrayList<String>();
        ArrayList<String> listaAsignaturasSuspendidas = new ArrayList<String>();
        ArrayList<String> listaAsignaturasOtras = new ArrayList<String>();

        ArrayList<String> superLista = new ArrayList<String>();

        // Juntamos listaAsignaturas y listaNotas para poder ordenarlas todas a la vez
        for(int i = 0; i < listaNotas.size(); i++){
            superLista.add(listaNotas.get(i)+"*"+listaAsignaturas.get(i));
        }

        Collections.sort(superLista);
        // Podemos ordenar las listas pues no tenemos guardados de referencia de listaNotas y listaAsignaturas
        Collections.sort(listaNotas); // Sabemos que al ordenar esta deja igualmente con los mismos índices
                                      // pues superLista también se ha ordenado y ahora refleja lo mismo,
                                      // solo que sigue desordenada
        Collections.reverse(superLista);
        // The pairing holds because "*" sorts below ".", "-" and every digit, so marks where one
        // is a prefix of the other, such as "5.0" and "5.05", order the same with or without the
        // suffix.
        Collections.reverse(listaNotas);

        // Walks both lists by index and puts each mark in exactly one list: exactly 10.0 first,
        // [0,4) red, [4,5) orange, [5,10) green, and the plain list takes -1 and anything above
        // 10.
        for(int i = 0; i < listaNotas.size(); i++){
            int pos = 0;
            boolean ok=true;
            String linea = superLista.get(i);
            // Finds the first "*"; marks never contain one, so pos points just past the separator
            // even when a subject name contains "*".
            for(int j=0; j<superLista.get(i).length() && ok; j++){
                if(linea.charAt(j)=='*'){
                    pos = j+1;
                    ok=false;
                }
            }

            // Comprobamos si la nota está en Matrícula Honor
            if(Double.parseDouble(listaNotas.get(i)) == 10.0){
                listaAsignaturasMatricula.add(superLista.get(i).substring(pos));
            }
            // Comprobamos si la nota está entre menor que 4.0 y no es -1
            else if(Double.parseDouble(listaNotas.get(i)) < 4.0 && Double.parseDouble(listaNotas.get(i)) >= 0.0){
                listaAsignaturasSuspendidas.add(superLista.get(i).substring(pos));
            }
            // Comprobamos si la nota está entre menor que 5
            else if(Double.parseDouble(listaNotas.get(i)) >= 4.0 && Double.parseDouble(listaNotas.get(i)) < 5.0) {
                listaAsignaturasMinimo.add(superLista.get(i).substring(pos));
            }
            // Comprobamos si la nota está entre 5 y 10
            else if(Double.parseDouble(listaNotas.get(i)) >= 5.0 && Double.parseDouble(listaNotas.get(i)) < 10.0){
                listaAsignaturasAprobadas.add(superLista.get(i).substring(pos));
            }
            else{
                listaAsignaturasOtras.add(superLista.get(i).substring(pos));
            }
        }

        try{
            // Marks of 10.0 stay ahead of the 5–10 marks, and both share the one green list.
            listaAsignaturasMatricula.addAll(listaAsignaturasAprobadas);
        }catch (Exception e){ }

        // Custom list adapters that override getView() in order to color the elements of the list according to a logic treatment
        ArrayAdapter<String> adapterAprobadas = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,listaAsignaturasMatricula){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                int GREEN = Color.rgb(0,204,0);
                textView.setTextColor(GREEN);
                return view;
            }
        };

        ArrayAdapter<String> adapterSuspendidas = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, listaAsignaturasSuspendidas){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                int RED = Color.rgb(204,0,0);
                textView.setTextColor(RED);
                return view;
            }
        };
        ArrayAdapter<String> adapterMinimo = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, listaAsignaturasMinimo){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);

                int ORANGE = Color.rgb(255,158,100);
                textView.setTextColor(ORANGE);
                return view;
            }
        };
        // Default text colour for the marks outside every range.
        ArrayAdapter<String> adapterOtras = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,listaAsignaturasOtras);


        // The ListView fields are first assigned here, which is why inicializarListasFromDB calls
        // this before touching them.
        listaAsigAprobadas = (ListView) findViewById(R.id.lvSubjects);
        listaAsigMinimo = (ListView) findViewById(R.id.lvSubjects2);
        listaAsigSuspendidas = (ListView) findViewById(R.id.lvSubjects3);
        listaAsig = (ListView) findViewById(R.id.lvSubjects4);

        listaAsigAprobadas.setAdapter(adapterAprobadas);
        listaAsigAprobadas.setTextFilterEnabled(true);
        listaAsigSuspendidas.setAdapter(adapterSuspendidas);
        listaAsigSuspendidas.setTextFilterEnabled(true);
        listaAsigMinimo.setAdapter(adapterMinimo);
        listaAsigMinimo.setTextFilterEnabled(true);
        listaAsig.setAdapter(adapterOtras);
        listaAsig.setTextFilterEnabled(true);

    }

    /**
     * Offers camera or gallery; both results come back to onActivityResult under their request
     * codes.
     */
    public void popUpMenu(){

        PopupMenu popup = new PopupMenu(this, imageView);
        popup.getMenuInflater().inflate(R.menu.menu_profile, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.take:
                        //Take picture
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image straight into the profile file rather
                        // than returning it in the result intent, and TAKE_PHOTO then reads it
                        // from path.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(cameraIntent, TAKE_PHOTO);
                        return true;
                    case R.id.gallery:
                        //Select from Gallery
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Gallery and camera results both end in saveBitmap and performCrop with the profile file; a
     * PIC_CROP result is saved and shown rounded.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Handle result of picking image from gallery (SELECT_PHOTO)
        // and handle result of taking picture with camera (TAKE_PHOTO)
        switch (requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick also falls into TAKE_PHOTO, whose own RESULT_OK check then
                // stops it.
                if(resultCode == RESULT_OK) {
                    try {
                        final Uri imageUri = imageReturnedIntent.getData();
                        final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        saveBitmap(bitmap, "");
                        // start cropping activity for pre-acquired image saved on the device
                        performCrop(outputFileUri);
                        // The break sits inside the try, so only a successful load leaves the
                        // switch here.
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Si no se pudo abrir la imagen elegida, seguimos con la imagen guardada en path
            case TAKE_PHOTO:
                if(resultCode == RESULT_OK){
                    BitmapFactory.Options options;
                    Bitmap bitmap;
                    options = new BitmapFactory.Options();
                    // Decodes at a quarter of each dimension, 1/16 of the pixels, e.g. 4000x3000
                    // becomes 1000x750.
                    options.inSampleSize = 4;
                    bitmap = BitmapFactory.decodeFile(path,options);

                    try {
                        // Orientation is read from the file on disk, so this must come before the
                        // delete below; other orientation values leave the bitmap unrotated, as
                        // does an EXIF error.
                        ExifInterface ei = new ExifInterface(path);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        switch(orientation) {

                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = rotateImage(bitmap, 90);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = rotateImage(bitmap, 180);
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = rotateImage(bitmap, 270);
                                break;
                        }
                    } catch (Exception e) {}

                    // Deleted only after both reads of path; the rotated bitmap in memory is what
                    // gets saved.
                    file.delete();
                    saveBitmap(bitmap,"");
                    // start cropping activity for pre-acquired image saved on the device
                    performCrop(outputFileUri);

                }
                break;

            case PIC_CROP:
                // Only the intent's presence is checked, not resultCode; the cropped image is
                // taken as a bitmap from the "data" extra.
                if (imageReturnedIntent != null) {
                    // get the returned data
                    Bundle extras = imageReturnedIntent.getExtras();
                    // get the cropped bitmap
                    Bitmap bitmap = extras.getParcelable("data");
                    saveBitmap(bitmap, "");
                    bitmap = getRoundedShape(bitmap);
                    imageView.setImageBitmap(bitmap);
                }
        }
    }

    /**
     * Ignores which list was tapped, since each entry's display text carries the subject name.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (sin_asignaturas) {
            Intent myIntent = new Intent(Profile.this, CrearAsignatura.class);
            Profile.this.startActivity(myIntent);
            Profile.this.finish();
        }
        else{
            String nombreCompleto = (String)parent.getItemAtPosition(position);
            // Separamos por los espacios de después, pues estan separados del nombre de la asignatura
            String[] substr = nombreCompleto.split(" \n");
            // En el substr[0], tenemos guardado el nombre real de la asignatura, que es lo que cogeremos
            String nombreReal = substr[0];

            Intent myIntent = new Intent(Profile.this,VerNotasAsignatura.class);
            myIntent.putExtra("nombre_asignatura",""+nombreReal);
            Profile.this.startActivity(myIntent);
        }
    }

}
