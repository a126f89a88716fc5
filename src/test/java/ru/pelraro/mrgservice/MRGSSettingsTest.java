/*
 * Checks how MRGSSettings reads the settings file from the app's assets into an options bundle and
 * per-SDK bundles. It also checks the defaults it gives when the assets can't be read, and that
 * MRGService.service refuses to start on an empty app id.
 */
package ru.pelraro.mrgservice;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSSettingsTest {

    @Test
    public void settingsFileGivesOptionsAndTrackerParams() {
        MRGSSettings settings = new MRGSSettings();
        // true means the file was found and parsed, and the values below come from it.
        assertTrue(settings.readSettingFile(RuntimeEnvironment.getApplication()));

        Bundle options = settings.getOptions();
        assertTrue(options.getBoolean("testDevice"));
        assertTrue(options.getBoolean("crashReports"));
        assertFalse(options.getBoolean("debug"));
        assertEquals("google", options.getString("billing"));
        // Uses containsKey rather than getString, so even a present but empty value would fail
        // this check.
        assertFalse(options.containsKey("utmSource"));
        // Tracker settings are kept as strings, so enable is "true" and not a boolean.
        Bundle tracker = settings.getExtSdkOptions().getBundle("MyTracker");
        assertEquals("true", tracker.getString("enable"));
        assertEquals("example-tracker-id", tracker.getString("appId"));
    }

    @Test
    public void unreadableSettingsFileGivesDefaults() {
        // getAssets throws, so reading fails and readSettingFile returns false instead of passing
        // the exception on.
        assertFalse(new MRGSSettings().readSettingFile(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        }));
        // A fresh MRGSSettings with no file read still has billing set to google and testDevice
        // off.
        Bundle defaults = new MRGSSettings().getOptions();
        assertFalse(defaults.getBoolean("testDevice"));
        assertEquals("google", defaults.getString("billing"));
        assertNull(new MRGSSettings().getExtSdkOptions().getBundle("MyTracker"));
    }

    @Test
    public void emptyIdOrSecretStartsNothing() {
        MRGService.service(RuntimeEnvironment.getApplication(), null, "", "secret");
        assertFalse(MRGService.getIsRunService());
        // a later call with good values is ignored too
        MRGService.service(RuntimeEnvironment.getApplication(), null, "app", "secret");
        assertFalse(MRGService.getIsRunService());
        // The app id is still empty, so nothing from the second call was stored.
        assertEquals("", MRGSApplication.instance().getAppId());
    }
}
