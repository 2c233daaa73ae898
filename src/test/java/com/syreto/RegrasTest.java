/*
 * Checks two rules. Util.isTimeAfter takes a minute and second of the clock hour and compares the
 * seconds elapsed since then with a threshold; a time later in the hour than now counts as the
 * previous hour. NotificationFactory is checked for a fixed id per channel, five channels in all,
 * and the importance of two of them.
 */
package com.syreto;

import static com.syreto.Apoio.app;
import static com.syreto.Apoio.util;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegrasTest {

    @Test
    public void isTimeAfterCountsSecondsAcrossTheTurnOfTheHour() {
        Calendar agora = Calendar.getInstance();
        // Seconds since the top of the hour, from 0 to 3599.
        int segundo = agora.get(Calendar.MINUTE) * 60 + agora.get(Calendar.SECOND);
        // This subtracts 10 with wrap-around: at 00:05, second 5 gives 3595, which is 59:55, ten
        // seconds earlier in the previous hour.
        int haDez = (segundo + 3590) % 3600;
        assertTrue(util().isTimeAfter(haDez / 60, haDez % 60, 5));
        assertFalse(util().isTimeAfter(haDez / 60, haDez % 60, 20));
        // a clock time later in the hour than now was in the previous hour: 59 minutes ago
        int umMinutoAFrente = (segundo + 60) % 3600;
        // The target is 60 s ahead and is read as 3540 s ago; for example, at 30:00 the target is
        // 31:00, and 3540 is above 3500 but below 3580.
        assertTrue(util().isTimeAfter(umMinutoAFrente / 60, umMinutoAFrente % 60, 3500));
        assertFalse(util().isTimeAfter(umMinutoAFrente / 60, umMinutoAFrente % 60, 3580));
    }

    @Test
    public void eachChannelHasItsNotificationIdAndImportance() {
        NotificationFactory factory = new NotificationFactory(app());
        assertEquals(523, factory.getNotificarionId(NotificationFactory.CHANNEL_ID_MSGINFO));
        assertEquals(673, factory.getNotificarionId(NotificationFactory.CHANNEL_ID_SERVICO));
        assertEquals(777, factory.getNotificarionId(NotificationFactory.CHANNEL_ID_LOCALIZACAO));
        assertEquals(829, factory.getNotificarionId(NotificationFactory.CHANNEL_ID_SERVICO_SEGUNDO_PLANO));
        assertEquals(998, factory.getNotificarionId(NotificationFactory.CHANNEL_ID_COTACAO));

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Exactly five channels are expected, one per id checked above.
        assertEquals(5, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(NotificationFactory.CHANNEL_ID_LOCALIZACAO).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(NotificationFactory.CHANNEL_ID_SERVICO).getImportance());
    }
}
