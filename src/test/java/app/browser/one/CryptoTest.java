/*
 * Tests the app's symmetric and public-key encryption helpers, its hash and the per-second time
 * code. The symmetric checks cover a round trip of non-ASCII text, a fresh ciphertext on each
 * call, a wrong secret, raw bytes and the output length. The public-key checks cover both key
 * string forms a peer may hand over, a wrong private key and an unusable key string.
 */
package app.browser.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void secretRoundTripAndWrongSecret() {
        String text = "Grüße, 你好 & 'quotes'\n";
        // Includes multi-byte UTF-8 characters, quotes and a newline, so any mismatch between
        // characters and bytes would break the round trip.
        String encrypted = Crypto.encryptMessage(text, "secret one");
        assertEquals(text, Crypto.decryptMessage(encrypted, "secret one"));
        // a fresh IV each time
        assertNotEquals(encrypted, Crypto.encryptMessage(text, "secret one"));
        // A wrong secret has to yield something other than the plain text, even if it does not
        // fail.
        assertNotEquals(text, Crypto.decryptMessage(encrypted, "secret two"));
        byte[] bytes = {0, -1, 7};
        assertArrayEquals(bytes, Crypto.decryptBytes(Crypto.encryptBytes(bytes, "key"), "key"));
        // 32 hex characters of IV, then one block
        assertEquals(64, Crypto.encryptMessage("12345", "key").length());
    }

    @Test
    public void publicKeyRoundTripInBothFormsAndWrongKey() {
        KeyPair keys = Crypto.generateKeyPair();
        String privateKey = Crypto.getPrivateKeyAsString(keys);
        String publicKey = Crypto.getPublicKeyAsString(keys);
        // The length of the key string is fixed, so a change in the key format would show here.
        assertEquals(588, publicKey.length());
        assertEquals("secret", Crypto.decryptPrivate(Crypto.encryptPublic("secret", publicKey), privateKey));
        // a relay gives the key as hex of its PEM text
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n";
        assertEquals("secret", Crypto.decryptPrivate(Crypto.encryptPublic("secret", Utility.bytesToHex(pem.getBytes(StandardCharsets.UTF_8))), privateKey));
        // Uses the other test peer's private key, which must not recover the text.
        assertNotEquals("secret", Crypto.decryptPrivate(Crypto.encryptPublic("secret", publicKey), Crypto.getPrivateKeyAsString(ChatTest.PEER_KEYS)));
        // A key string that cannot be parsed gives null rather than an exception.
        assertNull(Crypto.encryptPublic("secret", "ABCD"));
    }

    @Test
    public void hashAndTimeCode() {
        // A fixed expected digest pins the hash function, so hashes already stored in the database
        // stay comparable.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Utility.bytesToHex(Crypto.generateHash("abc")));
        // a time code stands for the whole second
        assertEquals(ConnectionUtility.getTimeCode(5000), ConnectionUtility.getTimeCode(5999));
        assertNotEquals(ConnectionUtility.getTimeCode(5999), ConnectionUtility.getTimeCode(6000));
    }
}
