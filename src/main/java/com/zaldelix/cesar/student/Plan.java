/*
 * Runs the calendar screen: it sets up a CalendarView with weeks starting on Monday and no week
 * numbers or separator lines, and hooks up a view button and an add button. Both clicks go through
 * onClick to viewDetailedDay. That method splits the calendar's selected date into day, month and
 * year extras and opens DetalleDiaCalendario for the view button or FormularioCalendario for the
 * add button.
 */
package com.zaldelix.cesar.student;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Plan extends BaseActivity implements View.OnClickListener
{
    CalendarView calendarView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan);
        ActionBar actionBar = getSupportActionBar() ;
        setActionBar(actionBar);
        actionBar.setTitle(getString(R.string.calendario));
        calendarView = (CalendarView) findViewById(R.id.plan_calendarView);
        initializeCalendar();

        // Depending on the layout, the view button may be an ImageButton or a plain Button; a
        // failed cast throws ClassCastException and the catch binds it as a Button instead.
        try {
            ImageButton viewButton = (ImageButton) findViewById(R.id.viewbutton);
            viewButton.setOnClickListener(this);
        } catch (Exception e) {
            Button viewButton = (Button) findViewById(R.id.viewbutton);
            viewButton.setOnClickListener(this);
        }
        // The same cast fallback applies to the add button, which may be a FloatingActionButton or
        // a plain Button.
        try {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabbutton);
            fab.setOnClickListener(this);
        } catch (Exception e) {
            Button newEvent = (Button) findViewById(R.id.fabbutton);
            newEvent.setOnClickListener(this);
        }

    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initializeCalendar() {
        calendarView.setShowWeekNumber(false);
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);

        // A transparent colour hides the lines between weeks.
        calendarView.setWeekSeparatorLineColor(getResources().getColor(R.color.transparent));
    }

    public void viewDetailedDay(View v) {
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");

        // getDate gives the selected day in milliseconds. Each SimpleDateFormat, using the default
        // locale and time zone, pulls out one field as text, so day 7 of the third month gives Dia
        // 7 and Mes 3. That 1-based month is shifted back to 0-based by FormularioCalendario.
        int selectedDay = Integer.parseInt(sdfDay.format(new Date(calendarView.getDate())));
        int selectedMonth = Integer.parseInt(sdfMonth.format(new Date(calendarView.getDate())));
        int selectedYear = Integer.parseInt(sdfYear.format(new Date(calendarView.getDate())));

        Intent intent = null;
        Bundle b = new Bundle();
        b.putInt("Dia", selectedDay);
        b.putInt("Mes", selectedMonth);
        b.putInt("Anyo", selectedYear);
        // For any other view id, no activity is started.
        switch (v.getId()) {
            case R.id.viewbutton:
                intent = new Intent(this, DetalleDiaCalendario.class);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.fabbutton:
                intent = new Intent(this, FormularioCalendario.class);
                intent.putExtras(b);
                startActivity(intent);
                break;
        }
    }

    /**
     * Both ids delegate to viewDetailedDay, which chooses the target screen by the same id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewbutton:
                viewDetailedDay(v);
                break;
            case R.id.fabbutton:
                viewDetailedDay(v);
                break;

        }
    }


}
