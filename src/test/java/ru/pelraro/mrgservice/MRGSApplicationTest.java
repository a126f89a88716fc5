package ru.pelraro.mrgservice;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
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

    @Test
    public void sessionOverMidnightAddsToEarlierTotalsOnce() throws Exception {
        MRGSApplication application = MRGSApplication.instance();
        MRGS.setUserDefaults("allSessionKey", 5000);
        application.startSession();
        // the session began ten minutes before midnight, and yesterday is the stored day
        Field start = MRGSApplication.class.getDeclaredField("_currentSession");
        start.setAccessible(true);
        start.setInt(application, MRGS.timeUnix() - 600);
        MRGS.setUserDefaults("currentDayKey", MRGS.day() - 1);

        application.dateChange();
        application.dateChange();
        int total = MRGS.getUserDefaults("allSessionKey", 0);
        assertTrue(String.valueOf(total), total >= 5600 && total <= 5601);
        assertEquals(MRGS.day(), MRGS.getUserDefaults("currentDayKey", 0));

        application.endSession();
        total = MRGS.getUserDefaults("allSessionKey", 0);
        assertTrue(String.valueOf(total), total >= 5600 && total <= 5602);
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
