package com.lorbevex.rskdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithViewsBound() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("SAM ID：--", ((TextView) activity.findViewById(R.id.samtext)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
    }
}
