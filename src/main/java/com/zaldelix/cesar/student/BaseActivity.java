/*
 * Base activity shared by the app's screens. It sets up the action bar, and the share menu item
 * sends a PNG screenshot written to a ZaldeLix folder on external storage. Leaving through
 * the up button or the back key deletes that file, then navigates up to the parent, falling back
 * to MainActivity. It also opens the Perfil, Eventos and Timetable databases through Database, and
 * offers bitmap rotation, circular clipping, a crop request, and text for times, dates and
 * weekdays. The profile, event and timetable getters and setters all share the one field db.
 */
package com.zaldelix.cesar.student;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BaseActivity extends ActionBarActivity {

    /**
     * Written by setProfileDB, setEventosDB and setTimetableDB alike, so the last setter called
     * decides what all three getters return.
     */
    protected SQLiteDatabase db;
    protected SQLiteDatabase dbTimetable;

    private ShareActionProvider mShareActionProvider;
    private String currentDateandTime = "";

    /**
     * The up arrow enabled here comes back as android.R.id.home in onOptionsItemSelected.
     */
    public void setActionBar(ActionBar actionBar) {
    	
        actionBar.show();
        actionBar.setLogo(R.drawable.ic_launcher);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /*
	 * Intent to share the screenshot taken with other apps
	 */
    public Intent Sharing()
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        try
        {
            // The screenshot is taken when this runs, not when a share target is picked. Any
            // failure is swallowed, so the returned intent still names the file even if it was
            // never written.
            File folder = new File(Environment.getExternalStorageDirectory() + "/ZaldeLix");
            if (!folder.exists())
            {
                folder.mkdirs();
            }
            Bitmap bitmap = takeScreenshot();
            // saveBitmap builds "SP" + "Screenshot" + ".png", which is the same path given as
            // EXTRA_STREAM below; changing either name breaks the share.
            saveBitmap(bitmap, "Screenshot");
        }
        catch (Exception ignored)
        {
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/ZaldeLix/SPScreenshot.png")));
        return shareIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_share);

        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // Sharing runs as the menu is created, so the image shows the screen as it was at that
        // moment.
        mShareActionProvider.setShareIntent(Sharing());

        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Move to the previous activity when clicking in the Actionbar clicking on the device key
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Used only if navigateUpFromSameTask throws.
        Intent upIntent = new Intent(this, MainActivity.class);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Deletes the screenshot written by Sharing so it does not outlive the screen; a
                // failed delete is ignored.
                File file = new File(Environment.getExternalStorageDirectory() + "/ZaldeLix/SPScreenshot.png");
                try{
                    file.delete();
                }
                catch (Exception ignored){
                }

                try {
                    NavUtils.navigateUpFromSameTask(this);
                } catch (Exception e) {
                    NavUtils.navigateUpTo(this, upIntent);
                }

                // Ends this activity even after navigating up, so it is removed from the back
                // stack.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the back key is handled; any other key returns false without calling the
    	// superclass.
    	boolean result = false;
        Intent upIntent = new Intent(this, MainActivity.class);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            File file = new File(Environment.getExternalStorageDirectory() + "/ZaldeLix/SPScreenshot.png");
            try{
                file.delete();
            }
            catch (Exception ignored){
            }

            try
            {
                NavUtils.navigateUpFromSameTask(this);
            }
            catch(Exception e){
                NavUtils.navigateUpTo(this, upIntent);
            }
            finish();
            result = true;
        }
        return result;
    }

     /*
        Takes a screenshot
     */
    public Bitmap takeScreenshot() {
        View rootView = findViewById(android.R.id.content).getRootView();
        // The drawing cache stays enabled afterwards, and the returned bitmap is that cache rather
        // than a separate copy.
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }
    /*
        Saves a screenshot
     */
    public void saveBitmap(Bitmap bitmap, String number){
        // With number "Screenshot" this gives ZaldeLix/SPScreenshot.png; the folder must
        // already exist, which Sharing ensures.
        File imagePath = new File(Environment.getExternalStorageDirectory() + "/ZaldeLix/SP" + number + ".png");
        if(imagePath.exists()){
            imagePath.delete();
        }
        try {
            try
            {
                // A failure here is ignored; the FileOutputStream below creates or truncates the
                // file anyway, and reports a missing folder as FileNotFoundException.
                imagePath.createNewFile();
            }
            catch (Exception ignored)
            {

            }
            FileOutputStream fos = new FileOutputStream(imagePath);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        }
        catch (FileNotFoundException e) {
            // Errors are only logged, so the caller cannot tell whether the file was written.
            Log.e("GREC", e.getMessage(), e);
        }
        catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    public SQLiteDatabase createProfileDB() {
        Database dbHelper =new Database(this, "Perfil", null, 1);
        // The CREATE statement is handed to the helper before the database is opened.
        dbHelper.setDatabaseCreator("CREATE TABLE Perfil (nombre TEXT)");
        return dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getProfileDB(){
        return db;
    }

    public void setProfileDB(SQLiteDatabase database){
        db = database;
    }

    /*
        Method to insert the name of the user in the database
     */
    public void insertProfile(SQLiteDatabase db, String name) {
        if (db != null) {
            // Deleting any row with the same name first keeps each name stored once. Failures in
            // either statement are swallowed.
            try {db.execSQL("DELETE FROM Perfil WHERE nombre = ?", new Object[]{name});}catch(Exception ignored){}
            try {
                db.execSQL("INSERT INTO Perfil (nombre) " +
                        "VALUES (?)", new Object[]{name});
                } catch (Exception se) {

            }
        }
    }

    /*
        Method to rotate the picture selected
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on for a smoother result. Rotating a 100x200 bitmap by 90 gives a 200x100
        // one.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

    }

    /*
        Method to round the shape of the picture selected
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {

        // The output is 1.5 times the source: a 100x80 source gives 150x120.
        int targetWidth = (int)Math.round(scaleBitmapImage.getWidth()*1.5);
        int targetHeight = (int)Math.round(scaleBitmapImage.getHeight()*1.5);
        Bitmap targetBitmap = null;
        try
        {
            targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(targetBitmap);
            Path path = new Path();
            // For 150x120 the centre is (74.5, 59.5) and the radius is min(150,120)/2 = 60, so a
            // non-square image loses its sides and the corners outside the circle stay
            // transparent.
            path.addCircle(((float) targetWidth - 1) / 2,
                    ((float) targetHeight - 1) / 2,
                    (Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
                    Path.Direction.CCW);

            canvas.clipPath(path);
            // The whole source is scaled into the whole target, so the clip keeps only the part
            // inside the circle.
            canvas.drawBitmap(scaleBitmapImage,
                    new Rect(0, 0, scaleBitmapImage.getWidth(),
                            scaleBitmapImage.getHeight()),
                    new Rect(0, 0, targetWidth,
                            targetHeight), null);
        }
        catch (Exception ignored)
        {
            // If anything above throws, the unclipped source bitmap is returned instead.
            targetBitmap = scaleBitmapImage;
        }

        return targetBitmap;
    }

    /*
     * Method to perform the crop of the picture selected
     */
    private final int PIC_CROP = 2;
    public void performCrop(Uri picUri) {

        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");

            cropIntent.putExtra("crop", "true");

            // indicate 2:3 aspect ratio
            cropIntent.putExtra("aspectX", 2);
            cropIntent.putExtra("aspectY", 3);

            cropIntent.putExtra("scale", false);

            //Output size of the cropped image
            cropIntent.putExtra("outputX", 400);
            cropIntent.putExtra("outputY", 400);

            //Return data
            cropIntent.putExtra("return-data", true);

            startActivityForResult(cropIntent, PIC_CROP);
        }
        catch (ActivityNotFoundException anfe) {
            String errorMessage = getString(R.string.errorCrop);
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public SQLiteDatabase getEventosDB(){
        return db;
    }

    public void setEventosDB(SQLiteDatabase database){
        db = database;
    }

    public SQLiteDatabase createEventosDB() {
        Database dbHelper =
                new Database(this, "Eventos", null, 1);
        // Events are keyed by nombre, so two events with the same name cannot be stored.
        dbHelper.setDatabaseCreator("CREATE TABLE Eventos " +
                "(nombre TEXT PRIMARY KEY, " +
                "asignatura TEXT, " +
                "lugar TEXT, " +
                "evento TEXT, " +
                "dia INTEGER, " +
                "mes INTEGER, " +
                "anyo INTEGER, " +
                "hora INTEGER, " +
                "minuto INTEGER, recordatorio BOOLEAN, tiempoRecordatorio TEXT)");

        return dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase createTimetableDB() {
        Database dbHelper =
                new Database(this, "Timetable", null, 1);
        // Rows are keyed by position, so there is one timetable slot per position.
        dbHelper.setDatabaseCreator("CREATE TABLE Timetable " +
                "(position INTEGER PRIMARY KEY, " +
                "asignatura TEXT, " +
                "lugar TEXT, " +
                "hora_comienzo INTEGER, " +
                "minuto_comienzo INTEGER, " +
                "hora_fin INTEGER, " +
                "minuto_fin INTEGER)");

        return dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getTimetableDB(){
        return db;
    }

    public void setTimetableDB(SQLiteDatabase database){
        db = database;
    }

    /**
     * Pads hour and minute to two digits each: (9, 5) gives "09:05", (0, 7) gives "00:07", (14,
     * 30) gives "14:30". A value from 10 upward is printed as is.
     */
    public String FormatoHora(int hora, int minuto)
    {
        String timeResult;
        if (hora == 0 && minuto == 0)

        {
            timeResult = "00:00";
        }
        else if (hora == 0)
        {
            if (minuto < 10)
            {
                timeResult = "00:0" + minuto;
            }
            else
            {
                timeResult = "00:" + minuto;
            }
        }
        else if (minuto == 0)
        {
            if (hora < 10)
            {
                timeResult = "0" + hora + ":00";
            }
            else
            {
                timeResult = hora + ":00";
            }
        }
        else
            if (hora < 10 && minuto < 10)
            {
                timeResult = "0" + hora + ":0" + minuto;
            }
            else
                if (hora < 10)
                {
                    timeResult = "0" + hora + ":"+ minuto;
                }
                else
                    if (minuto < 10)
                    {
                        timeResult = hora + ":0" + minuto;
                    }
                    else
                    {
                        timeResult = hora + ":" + minuto;
                    }
            return timeResult;
    }

    /**
     * Pads day and month to two digits and leaves the year unchanged: (3, 7, y) gives "03/07/y",
     * and (12, 11, y) gives "12/11/y".
     */
    public String FormatoDia(int dia, int mes, int anyo)
    {

        String dateResult = "";
        if (dia < 10 && mes < 10)
        {
            dateResult = "0" + dia + "/" + "0" + mes + "/" + anyo;
        }
        else if (dia < 10)
        {
            dateResult = "0" + dia + "/" + mes + "/" + anyo;
        }
        else if (mes < 10)
        {
            dateResult = dia + "/" + "0" + mes + "/" + anyo;
        }
        else
        {
            dateResult = dia + "/" + mes + "/" + anyo;
        }

        return dateResult;
    }

    public String calcularDiaSemana(Integer pos) {
        String diaSemana = "";

        // Positions cycle through five weekdays, so pos 7 gives remainder 2 and the diamiercoles
        // string. A negative pos gives a negative remainder, matches no case and returns "". A
        // null pos throws when it is unboxed.
        switch (pos % 5) {
            case 0:
                diaSemana = getString(R.string.dialunes);
                break;
            case 1:
                diaSemana = getString(R.string.diamartes);
                break;
            case 2:
                diaSemana = getString(R.string.diamiercoles);
                break;
            case 3:
                diaSemana = getString(R.string.diajueves);
                break;
            case 4:
                diaSemana = getString(R.string.diaviernes);
                break;
        }
        return diaSemana;
    }

}
