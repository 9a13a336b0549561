/*
 * Provides two cipher layers. RSA with PKCS#1 padding wraps short secrets, and AES in CBC mode,
 * keyed by PBKDF2 from a text secret, encrypts message text and file bytes. Values travel as hex
 * strings: public keys as hex X.509, private keys as hex PKCS#8, and AES output as a 32-character
 * hex IV followed by hex ciphertext. setSecret stores the derived AES key in a static field, which
 * encryptBytes and decryptBytes set just before using. Most failures are logged and returned as
 * null.
 */
package app.browser.one;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class Crypto {

    /**
     * The last derived AES key, shared by every caller and overwritten by each encrypt or decrypt
     * call.
     */
    private static SecretKeySpec secretKey;

    /* Convert a hex-encoded PEM string from the relay into a public key */
    private static PublicKey convertRelayStringToPublicKey(String publicKeyString) {
        PublicKey key = null;

        Log.d("Encryption", "convertRelayStringToPublicKey - keyString = " + publicKeyString);

        // The relay form is hex of PEM text. It is decoded with the platform charset, then
        // newlines and the header and footer lines are removed, leaving base64 of the X.509 key.
        String pem = new String(Utility.hexToBytes(publicKeyString), Charset.defaultCharset());

        Log.d("Encryption", "convertRelayStringToPublicKey - keyContents (hex decoded) = " + pem);

        String parsed = pem.replaceAll("\\n", "");
        parsed = parsed.replace("-----BEGIN PUBLIC KEY-----", "");
        parsed = parsed.replace("-----END PUBLIC KEY-----", "");

        Log.d("Encryption", "convertRelayStringToPublicKey - keyContents (parsed) = " + parsed);

        // Decoding the base64 body yields the DER X.509 bytes.
        byte[] keyDecoded = Base64.decode(parsed, Base64.DEFAULT);

        Log.d("Encryption", "convertRelayStringToPublicKey - keyDecoded (base-64 decoded) = " + keyDecoded);

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyDecoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            key = keyFactory.generatePublic(keySpec);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException err) {
            err.printStackTrace();
        }

        // Null when the bytes do not form an RSA public key.
        return key;
    }

    /* Convert a string to private key */
    private static PrivateKey convertStringToPrivateKey(String key) {
        PrivateKey privateKey = null;

        try {
            // Expects hex of PKCS#8 bytes, the form getPrivateKeyAsString produces.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Utility.hexToBytes(key));
            KeyFactory keyFactory = null;

            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException err) {
            err.printStackTrace();
        }

        return privateKey;
    }

    /* Convert a string to public key */
    private static PublicKey convertStringToPublicKey(String key) {
        PublicKey publicKey = null;

        try {
            // Expects hex of X.509 bytes, as getPublicKeyAsString produces. An invalid spec
            // returns null, which lets encryptPublic try the relay PEM form.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Utility.hexToBytes(key));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            publicKey = keyFactory.generatePublic(keySpec);
        }
        catch (NoSuchAlgorithmException err) {
            err.printStackTrace();
        }
        catch (InvalidKeySpecException err) {
            Log.d("Encryption", "convertStringToPublicKey - InvalidKeySpecException");
        }

        return publicKey;
    }

    /* Convert an encrypted string to a message */
    static String decryptMessage(String input, String secret) {
        // A null result from decryptBytes passes through; otherwise the bytes are read as UTF-8,
        // matching encryptMessage.
        byte[] decrypted = decryptBytes(input, secret);

        return decrypted == null ? null : new String(decrypted, StandardCharsets.UTF_8);
    }


    /* Convert an encrypted string to array of bytes */
    static byte[] decryptBytes(String input, String secret) {
        byte[] decrypted = null;

        try {
            // Derives the key from secret with the same salt literal that encryptBytes uses; both
            // must match for decryption to succeed.
            setSecret(secret, "1a1i6q4j4v1c1n9e");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // The layout matches encryptBytes output: the first 32 hex characters are the 16-byte
            // IV and the rest is ciphertext. The input must hold at least those 32 characters.
            String iv = input.substring(0, 32);
            String contents = input.substring(32);

            Log.d("Encryption", "decryptBytes - length = " + contents.length());

            IvParameterSpec ivParameterSpec = new IvParameterSpec(Utility.hexToBytes(iv));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            decrypted = cipher.doFinal(Utility.hexToBytes(contents));
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException exception) {
            // A wrong secret or damaged data ends here with a null result.
            Log.d("Encryption", "decryptBytes - error decrypting " + input);
        }
        return decrypted;
    }

    /* Convert an encrypted string to a message */
    static String decryptPrivate(String input, String key) {
        String output = null;

        try {
            PrivateKey privateKey = convertStringToPrivateKey(key);
            Cipher cipher;
            // Must match the transformation that encryptPublic uses.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // The input is hex of the RSA ciphertext, as encryptPublic returns it.
            byte[] bytes = cipher.doFinal(Utility.hexToBytes(input));

            output = new String(bytes);
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException err) {
            err.printStackTrace();
            Log.d("Encryption", "decryptPrivate - error decrypting " + input);
        }

        return output;
    }

    /* Convert a message to an encrypted string */
    static String encryptMessage(String input, String secret) {
        // Text is encoded as UTF-8 before AES encryption.
        return encryptBytes(input.getBytes(StandardCharsets.UTF_8), secret);
    }

    /* Convert array of bytes to an encrypted string */
    static String encryptBytes(byte[] input, String secret) {
        String salt = "1a1i6q4j4v1c1n9e";
        String output = null;

        try {
            setSecret(secret, salt);

            // A fresh random IV is made for every call, so equal inputs give different output. It
            // is prefixed in hex so decryptBytes can recover it.
            byte[] iv = generateIv();

            String hexIv = Utility.bytesToHex(iv);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            byte[] cipherText = cipher.doFinal(input);

            // For example, a 5-byte input pads to one 16-byte block. That gives 32 IV hex
            // characters plus 32 ciphertext hex characters, 64 in total.
            output = hexIv + Utility.bytesToHex(cipherText);
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException err) {
            err.printStackTrace();
            Log.d("Encryption", "encryptBytes - error encrypting input");
        }

        return output;
    }

    /* Convert an string to an encrypted string */
    static String encryptPublic(String input, String keyString) {
        // Tries the hex X.509 form first, then the relay hex PEM form. Null is returned when
        // neither parses or when encryption fails.
        PublicKey publicKey = convertStringToPublicKey(keyString);

        if (publicKey == null) {
            publicKey = convertRelayStringToPublicKey(keyString);
        }

        if (publicKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
                // PKCS#1 padding limits the input to the key size minus 11 bytes, which is 245
                // bytes for a 2048-bit key; a 43-character secret fits.
                byte[] result = cipher.doFinal(bytes);

                return Utility.bytesToHex(result);
            }
            catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException err) {
                err.printStackTrace();
            }
        }

        Log.d("Encryption", "encryptPublic - error encrypting input");

        return null;
    }

    /* Generate SHA-256 hash of a string */
    static byte[] generateHash(String source) {

        byte[] hash = null;

        Log.d("Encryption", "generateHash - input = " + source);

        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Returns the 32-byte digest of the UTF-8 bytes of source.
            hash = digest.digest(source.getBytes(StandardCharsets.UTF_8));

        }
        catch (NoSuchAlgorithmException exception) {
            Log.d("Encryption", "generateHash - error generating hash");

            exception.printStackTrace();
        }

        return hash;
    }

    /* Generate 16-byte IV for cipher initialization */
    private static byte[] generateIv() throws NoSuchAlgorithmException {

        SecureRandom ivRandom = SecureRandom.getInstance("SHA1PRNG");

        // 16 bytes, the AES block size, which CBC needs.
        byte[] iv = new byte[16];

        ivRandom.nextBytes(iv);

        return iv;
    }

    /* Generate RSA encryption keys */
    static KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        KeyPairGenerator kpg = null;

        try {

            // Uses a 2048-bit modulus with public exponent F4, which is 65537.
            RSAKeyGenParameterSpec kpgParams =
                    new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);

            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(kpgParams, new SecureRandom());

            keyPair = kpg.generateKeyPair();
        }
        catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException exception) {
            exception.printStackTrace();
        }

        return keyPair;
    }

    /* Convert the generated private key to a hex-encoded string */
    static String getPrivateKeyAsString(KeyPair keyPair) {
        String privateKeyString = null;

        try {
            // Hex of the PKCS#8 encoding, which convertStringToPrivateKey reads.
            privateKeyString = Utility.bytesToHex(keyPair.getPrivate().getEncoded());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return privateKeyString;
    }

    /* Convert the generated public key to a hex-encoded string */
    static String getPublicKeyAsString(KeyPair keyPair) {
        String publicKeyString = null;

        Log.d("Encryption", "getPublicKeyAsString - key = " + Utility.bytesToHex(keyPair.getPublic().getEncoded()));

        try {
            // Hex of the X.509 encoding, which convertStringToPublicKey reads.
            publicKeyString = Utility.bytesToHex(keyPair.getPublic().getEncoded());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return publicKeyString;
    }

    /* Generate random string from char mask */
    static String generateRandomString(String charMask, int length) {
        StringBuilder key = new StringBuilder();
        SecureRandom random;

        try {

            random = SecureRandom.getInstance("SHA1PRNG");

            while (key.length() < length) {
                // nextFloat lies in [0, 1), so the truncated index stays between 0 and length − 1.
                // For example, 0.5 over 62 characters picks index 31.
                float index = random.nextFloat() * charMask.length();
                key.append(charMask.charAt((int) index));

            }

            return key.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Null only when SHA1PRNG is unavailable.
        return null;
    }

    /* Set PBKDF2 hash value for secret key, to be used for encryption/decryption. */
    private static void setSecret(String myKey, String mySalt) {

        byte[] salt = mySalt.getBytes(StandardCharsets.UTF_8);

        try {

            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 100 PBKDF2 iterations produce 256 bits, used directly as an AES-256 key.
            PBEKeySpec spec = new PBEKeySpec(myKey.toCharArray(), salt, 100, 256);
            Key tmp = factory.generateSecret(spec);
            secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");
        }
        catch (Exception exception) {

            // On failure, secretKey keeps its previous value.
            Log.d("Encryption", "setSecret - error setting key");

            exception.printStackTrace();
        }
    }

}
