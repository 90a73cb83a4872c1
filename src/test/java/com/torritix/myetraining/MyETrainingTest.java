package com.torritix.myetraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyETrainingTest {

    @Test
    public void manifestStartsTheApplicationWithItsResources() {
        MyETraining app = (MyETraining) RuntimeEnvironment.getApplication();
        assertSame(app, MyETraining.getInstance());
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("My E-Training", app.getString(R.string.app_name));
    }
}
