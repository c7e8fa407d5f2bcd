/*
 * Smoke tests for two entry points. AlarmReceiver must print its message when it gets a broadcast,
 * and TestActivity must pass through Robolectric's full setup without finishing.
 */
package com.dorvobex.test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class TestEntryPointsTest {

    @Test
    public void alarmReceiverPrintsOnABroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        // Standard output goes to a buffer and is restored in finally, so a failing broadcast
        // cannot leave later tests writing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            context.sendBroadcast(new Intent(context, AlarmReceiver.class));
            // Robolectric queues the broadcast on the main looper; idling it runs the receiver
            // before output is restored and checked.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("I'm running"));
    }

    @Test
    public void testActivityOpens() {
        assertFalse(Robolectric.buildActivity(TestActivity.class).setup().get().isFinishing());
    }
}
