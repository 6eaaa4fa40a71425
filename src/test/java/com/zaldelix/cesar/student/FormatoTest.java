/*
 * Checks BaseActivity's text helpers on a MainActivity. FormatoHora and FormatoDia pad each number
 * to two digits, and calcularDiaSemana maps a timetable position to its weekday.
 */
package com.zaldelix.cesar.student;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time, date and weekday texts that the calendar and timetable screens show. */
@RunWith(RobolectricTestRunner.class)
public class FormatoTest {

    @Test
    public void timesAndDatesArePaddedToTwoDigitsAndPositionsCycleThroughWeekdays() {
        BaseActivity a = Pantallas.abrir(MainActivity.class);
        int[][] horas = {{0, 0}, {0, 7}, {0, 45}, {9, 0}, {14, 0}, {9, 5}, {9, 30}, {14, 5}, {14, 30}};
        String[] textos = {"00:00", "00:07", "00:45", "09:00", "14:00", "09:05", "09:30", "14:05", "14:30"};
        for (int i = 0; i < horas.length; i++) {
            assertEquals(textos[i], a.FormatoHora(horas[i][0], horas[i][1]));
        }
        // The month is printed as given, padded: 7 gives 07.
        assertEquals("03/07/2027", a.FormatoDia(3, 7, 2027));
        assertEquals("03/11/2027", a.FormatoDia(3, 11, 2027));
        assertEquals("12/07/2027", a.FormatoDia(12, 7, 2027));
        assertEquals("12/11/2027", a.FormatoDia(12, 11, 2027));

        String[] dias = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes"};
        // Positions cycle every five across all 40 timetable cells; for example, 7 % 5 = 2 gives
        // Miércoles.
        for (int pos = 0; pos < 40; pos++) {
            assertEquals(dias[pos % 5], a.calcularDiaSemana(pos));
        }
    }
}
