/*
 * Prints a fixed line to standard output for each received broadcast, ignoring the intent and
 * context.
 */
package com.dorvobex.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("I'm running");
    }
}
