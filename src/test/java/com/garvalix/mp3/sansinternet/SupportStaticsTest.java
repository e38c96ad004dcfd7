package com.garvalix.mp3.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportStaticsTest {

    @Test
    public void colorParserRejectsWhatIsNoColour() {
        assertEquals(0xffbebebe, ColorParser.parse("#bebebe"));
        for (String bad : new String[] {"bebebe", "#bebeb", "", null}) {
            try {
                ColorParser.parse(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Runs at once, then every interval; a second start must not double the rate (the blink would cancel out). */
    @Test
    public void progressIndicatorRepeatsUntilStopped() {
        int[] runs = {0};
        ProgressIndicator indicator = new ProgressIndicator(() -> runs[0]++);
        indicator.startBlinking();
        indicator.startBlinking();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ProgressIndicator.BLINK_INTERVAL_MILLIS));
        assertEquals(3, runs[0]);
        indicator.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, runs[0]);
    }
}
