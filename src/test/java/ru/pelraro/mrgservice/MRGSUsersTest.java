/*
 * Checks MRGSUsers. Setting a user id stores it encoded, posts userLogin and is read back by
 * loadUserInfo the way a new run would read it, and logout clears both. Empty ids are refused,
 * identifiers are fresh 32-digit hex strings, and cheater and JSON data reports reach the server
 * with their fields.
 */
package ru.pelraro.mrgservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSUsersTest {

    @Test
    public void loginIsStoredEncodedSentAndReadBackInANewRun() throws Exception {
        SdkTestSupport.startSdk();
        MRGSUsers users = MRGSUsers.instance();

        users.setUserId("user-42");
        assertEquals("user-42", users.getCurrentUserId());
        MRGSServerStandIn.Received login = SdkTestSupport.awaitAction("userLogin", 0);
        assertEquals("user-42", login.post.getFromPath("user", "userId"));
        SdkTestSupport.awaitAction("ServerData", 0);

        // Reads the raw user-info file that setUserId wrote.
        byte[] stored = MRGSFileManager.readFile(users.getUserInfoPath());
        // ISO-8859-1 maps each byte to one character, so this searches the raw bytes and would
        // find the id only if it were stored in the clear.
        assertFalse(new String(stored, "ISO-8859-1").contains("user-42"));
        // what a new run reads from disk
        assertEquals("user-42", users.loadUserInfo().get().get("userId"));

        // Logout clears both the current user and the stored info, so a later loadUserInfo finds
        // nothing.
        users.logoutCurrentUser();
        assertNull(users.getCurrentUserId());
        assertFalse(users.loadUserInfo().isPresent());
    }

    @Test
    public void emptyUserIdIsRefused() throws Exception {
        SdkTestSupport.startSdk();
        MRGSUsers.instance().logoutCurrentUser();

        MRGSUsers.instance().setUserId("");
        // Neither the empty id above nor null gets stored, and setUserIdInternal reports false for
        // null.
        assertFalse(MRGSUsers.instance().setUserIdInternal(null));
        assertNull(MRGSUsers.instance().getCurrentUser());
        assertFalse(MRGSUsers.instance().loadUserInfo().isPresent());
    }

    @Test
    public void cheaterJsonDataAndIdentifiersAreSent() throws Exception {
        SdkTestSupport.startSdk();
        MRGSUsers users = MRGSUsers.instance();
        String id = users.generateUserIdentifier();
        // 32 lowercase hex digits, and a second call gives a different value.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertNotEquals(id, users.generateUserIdentifier());

        users.markUserAsCheater(10, 3, "too fast");
        users.sendUserJsonData("{\"level\":5}");
        MRGSServerStandIn.Received cheater = SdkTestSupport.awaitAction("userCheater", 0);
        // Numbers are posted as strings, so want 10 arrives as "10".
        assertEquals("10", cheater.post.getFromPath("params", "want"));
        assertEquals("too fast", cheater.post.getFromPath("params", "comment"));
        assertEquals("{\"level\":5}", SdkTestSupport.awaitAction("userJsonData", 0).post.get("jsonDada"));
    }
}
