/*
 * Shows a splash screen that hides the action bar, sets a bundled font on the title text and
 * animates a loading image before moving on to MainActivity. The animation is a chain of nested
 * Handler posts: each runnable swaps the image and only then schedules the next one, so the delays
 * add up instead of overlapping. The frames go from load1 to load8 and back to load1, after which
 * MainActivity starts and this activity finishes. Any exception during setup skips the animation
 * and goes straight to MainActivity.
 */
package com.zaldelix.cesar.student;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingScreen extends BaseActivity {

    /**
     * Delay in milliseconds before each frame. With nine chained posts, the splash lasts about 9 ×
     * 70 = 630 ms before MainActivity opens.
     */
    private static int SPLASH_TIME_OUT = 70;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try, so a failure such as a missing font asset or a null
        // action bar still leads to the main screen.
        try {


            super.onCreate(savedInstanceState);
            setContentView(R.layout.loading_screen);




            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();


            TextView tv = (TextView) findViewById(R.id.tvSP);
            // The font is loaded from the app's assets folder using this relative path.
            Typeface face = Typeface.createFromAsset( getAssets(), "fonts/DroidLogo-Regular.ttf");
            tv.setTypeface(face);


            // Declared final so the anonymous runnables below can capture it.
            final ImageView ivLoading = (ImageView) findViewById(R.id.ivLoading);

            // A Handler created here on the main thread posts to the main looper, so every
            // runnable may update views. The first frame appears after 70 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    ivLoading.setImageResource(R.drawable.load1);

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            ivLoading.setImageResource(R.drawable.load2);

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    ivLoading.setImageResource(R.drawable.load3);

                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            ivLoading.setImageResource(R.drawable.load4);

                                            new Handler().postDelayed(new Runnable() {

                                                @Override
                                                public void run() {

                                                    ivLoading.setImageResource(R.drawable.load5);

                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {

                                                            ivLoading.setImageResource(R.drawable.load6);

                                                            new Handler().postDelayed(new Runnable() {

                                                                @Override
                                                                public void run() {

                                                                    ivLoading.setImageResource(R.drawable.load7);

                                                                    new Handler().postDelayed(new Runnable() {

                                                                        @Override
                                                                        public void run() {

                                                                            ivLoading.setImageResource(R.drawable.load8);

                                                                            new Handler().postDelayed(new Runnable() {

                                                                                @Override
                                                                                public void run() {

                                                                                    // The last step resets the image to load1 and leaves
                                                                                    // for the main screen, about 630 ms after the first
                                                                                    // post.
                                                                                    ivLoading.setImageResource(R.drawable.load1);

                                                                                    Intent i = new Intent(LoadingScreen.this, MainActivity.class);
                                                                                    startActivity(i);
                                                                                    finish();
                                                                                    // close this activity
                                                                                }
                                                                            }, SPLASH_TIME_OUT);
                                                                        }
                                                                    }, SPLASH_TIME_OUT);
                                                                }
                                                            }, SPLASH_TIME_OUT);
                                                        }
                                                    }, SPLASH_TIME_OUT);
                                                }
                                            }, SPLASH_TIME_OUT);
                                        }
                                    }, SPLASH_TIME_OUT);
                                }
                            }, SPLASH_TIME_OUT);
                        }
                    }, SPLASH_TIME_OUT);
                }
            }, SPLASH_TIME_OUT);

        }
        catch (Exception e)
        {
            // Fallback path: any setup failure opens MainActivity directly and removes the splash.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so no selection is consumed here.
        return false;
    }

}
