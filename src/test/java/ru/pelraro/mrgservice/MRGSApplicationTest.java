package ru.pelraro.mrgservice;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSApplicationTest {

    @Test
    public void applicationInfoComesFromThePackage() {
        MRGSApplication application = MRGSApplication.instance();
        assertEquals("ru.pelraro.example", application.getApplicationBundleIdentifier());
        assertEquals("MRGS Example", application.getApplicationBundleName());
        assertEquals("1.2.0", application.getApplicationVersion());
        assertEquals("7", application.getApplicationBuild());

        application.markAsUpdated(new Date(1500000000000L));
        MRGSMap dictionary = application.getDictionary();
        assertEquals("1.2.0", dictionary.get("applicationVersion"));
        assertEquals(1500000000L, dictionary.get("updated"));
    }

    @Test
    public void registrationHappensOnceAndEffectiveRegistrationInItsWindowOnce() {
        MRGSApplication application = MRGSApplication.instance();
        assertTrue(application.registerApplication());
        assertFalse(application.registerApplication());
        // logged in again at once: before the window
        assertFalse(application.isEffectiveRegistration());

        int now = MRGS.timeUnix();
        storeRecord(now - 8 * 24 * 60 * 60 - 10, now);
        assertFalse(application.isEffectiveRegistration());

        storeRecord(now - 2 * 24 * 60 * 60, now);
        assertTrue(application.isEffectiveRegistration());
        assertFalse(application.isEffectiveRegistration());
    }

    /**
     * The stored record as registerApplication writes it, with chosen times.
     */
    private static void storeRecord(int registerTime, int loginTime) {
        MRGSMap record = new MRGSMap();
        record.put("applicationBundleIdentifier", "ru.pelraro.example");
        record.put("applicationRegisterTime", registerTime);
        record.put("applicationLoginTime", loginTime);
        byte[] encoded = MRGS.encode(MRGSArchive.archivedDataWithRootObject(record),
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        MRGS.setUserDefaults("MRGServiceApplication", Base64.encodeToString(encoded, Base64.DEFAULT));
    }
}
