package ru.pelraro.mrgservice.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MRGSResourcesTest {

    @Test
    public void findsTheExampleAppsResourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotEquals(0, MRGSResources.getLayoutByName(context, "activity_example"));
        assertNotEquals(0, MRGSResources.getViewIdByName(context, "example_output"));
        assertNotEquals(0, MRGSResources.getDrawableIdByName(context, "icon"));
        assertNotEquals(0, MRGSResources.getStringIdByName(context, "app_name"));
        assertEquals(0, MRGSResources.getLayoutByName(context, "no_such_layout"));
        assertEquals(0, MRGSResources.getStringIdByName(context, ""));
    }
}
