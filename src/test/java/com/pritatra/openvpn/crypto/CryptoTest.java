/*
 * Checks AesCipher's string encryption and PasswordCrypto's encoding, key derivation and password
 * encryption. The decrypt helper reads the sealed output back by hand, which pins its byte layout:
 * IV, then salt, then AES-GCM ciphertext of gzip-compressed input. The assertions also fix which
 * inputs each method rejects.
 */
package com.pritatra.openvpn.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESLightEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.IllegalBlockSizeException;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    // Crypto helpers: AesCipher.
    @Test
    public void aesCipherRoundTrip() throws Exception {
        String secret = AesCipher.encrypt("den-a.localhost:den-b.localhost");
        assertFalse(secret.contains("den") || secret.contains("\n"));
        // Equal inputs must give equal outputs, so AesCipher adds no per-call randomness;
        // different plaintexts must still differ.
        assertEquals(secret, AesCipher.encrypt("den-a.localhost:den-b.localhost"));
        assertFalse(secret.equals(AesCipher.encrypt("den-a.localhost:den-c.localhost")));
        assertEquals("den-a.localhost:den-b.localhost", AesCipher.decrypt(secret));
        assertEquals("", AesCipher.decrypt(AesCipher.encrypt("")));
        // A four-character input that is not the output of encrypt must fail with
        // IllegalBlockSizeException, not return text.
        assertThrows(IllegalBlockSizeException.class, () -> AesCipher.decrypt("AAAA"));
    }

    /**
     * Sealed layout as read here: bytes 0–15 are the GCM IV, 16–31 the salt for key derivation,
     * and the rest is ciphertext with its tag. For a sealed array of 80 bytes, 48 are decrypted,
     * and getOutputSize leaves out the tag length. doFinal checks the tag, so a wrong password
     * throws InvalidCipherTextException. The plaintext is then gunzipped.
     */
    private static byte[] decrypt(String password, byte[] sealed) throws Exception {
        byte[] key = PasswordCrypto.deriveKeyFromSalt(password, Arrays.copyOfRange(sealed, 16, 32)).getKey();
        GCMBlockCipher gcm = new GCMBlockCipher(new AESLightEngine());
        gcm.init(false, new ParametersWithIV(new KeyParameter(key), Arrays.copyOfRange(sealed, 0, 16)));
        byte[] out = new byte[gcm.getOutputSize(sealed.length - 32)];
        gcm.doFinal(out, gcm.processBytes(sealed, 32, sealed.length - 32, out, 0));
        return new GZIPInputStream(new ByteArrayInputStream(out)).readAllBytes();
    }

    // Crypto helpers: PasswordCrypto.
    @Test
    public void passwordCrypto() throws Exception {
        // Fixed expected outputs pin the encoding exactly; empty and null inputs give null, not an
        // empty string.
        assertEquals("1rpa1rpc", PasswordCrypto.encodeString("ab"));
        assertEquals("0p6n", PasswordCrypto.encodeString("\0"));
        assertNull(PasswordCrypto.encodeString(""));
        assertNull(PasswordCrypto.encodeString(null));

        byte[] salt = PasswordCrypto.newSalt();
        DerivedKey key = PasswordCrypto.deriveKeyFromSalt("alice123", salt);
        assertEquals(32, key.getKey().length);
        // The same password and salt must give the same 32-byte key; deriveKey without a salt is
        // expected to give a different key.
        assertArrayEquals(key.getKey(), PasswordCrypto.deriveKeyFromSalt("alice123", salt).getKey());
        assertFalse(Arrays.equals(key.getKey(), PasswordCrypto.deriveKey("alice123").getKey()));
        // An empty password and an empty salt are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PasswordCrypto.deriveKeyFromSalt("", salt));
        assertThrows(IllegalArgumentException.class, () -> PasswordCrypto.deriveKeyFromSalt("pw", new byte[0]));

        byte[] input = "VPN LOG\n=======\n".getBytes("UTF-8");
        byte[] sealed = PasswordCrypto.encrypt("alice123", input);
        // Encrypting the same input twice must give different bytes, as a fresh IV or salt goes
        // into each result.
        assertFalse(Arrays.equals(sealed, PasswordCrypto.encrypt("alice123", input)));
        assertArrayEquals(input, decrypt("alice123", sealed));
        assertThrows(InvalidCipherTextException.class, () -> decrypt("bob12345", sealed));
        // Empty input and a null password are rejected, not sealed.
        assertThrows(IllegalArgumentException.class, () -> PasswordCrypto.encrypt("alice123", new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> PasswordCrypto.encrypt(null, input));
    }
}
