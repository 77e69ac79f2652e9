/*
 * Checks TokenStore against the keystore from the stubs: a saved token reads back as it was, and a
 * stored value that no longer decrypts reads as empty and is deleted.
 */
package ru.landarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.landarex.stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    private final KsvApp app = (KsvApp) RuntimeEnvironment.getApplication();

    @Before
    public void keystore() {
        AndroidKeyStore.install();
    }

    @Test
    public void savedTokenReadsBack() throws Exception {
        TokenStore.save(app, "secret-token");
        assertEquals("secret-token", TokenStore.read(app));
    }

    @Test
    public void tamperedValueReadsEmptyAndIsRemoved() throws Exception {
        TokenStore.save(app, "secret-token");
        SharedPreferences session = app.getSharedPreferences("session", 0);
        // Reads the raw stored value from the session preferences, which is text with a colon in
        // front of the ciphertext.
        String stored = session.getString("token", "");
        // Flips the ciphertext's first character, so the GCM tag no longer matches.
        int cut = stored.indexOf(':') + 1;
        // Picks A unless the character is already A, so the stored value always changes.
        char flipped = stored.charAt(cut) == 'A' ? 'B' : 'A';
        session.edit().putString("token", stored.substring(0, cut) + flipped + stored.substring(cut + 1)).commit();
        assertEquals("", TokenStore.read(app));
        assertFalse(session.contains("token"));
    }
}
