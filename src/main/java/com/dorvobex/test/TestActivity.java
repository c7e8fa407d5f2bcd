/*
 * Declares an activity that adds nothing to AppCompatActivity's inherited behaviour.
 */
package com.dorvobex.test;

import android.support.v7.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {
}
