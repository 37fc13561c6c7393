package com.solvivel.soyluna;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The rules the time labels rest on: their "m:ss" format and the paused-time blink. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
    @Test
    public void formatsMinutesAndPaddedSeconds()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }

    @Test
    public void blinkerTicksOnceEachHalfSecondUntilStopped()
    {
        final int[] ticks = { 0 };
        Blinker blinker = new Blinker(new Runnable()
        {
            @Override
            public void run()
            {
                ticks[0]++;
            }
        });

        blinker.start();
        blinker.start();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);

        blinker.stop();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);

        blinker.start();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
    }
}
