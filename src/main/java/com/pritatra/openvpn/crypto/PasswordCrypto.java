package com.pritatra.openvpn.crypto;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESLightEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * Password based key derivation and encryption helpers.
 */
public class PasswordCrypto {
	public static final String TAG = "PasswordCrypto";
	/**
	 * Created once when the class loads; createSecureRandom returns null if SHA1PRNG cannot be
	 * obtained.
	 */
	private static final SecureRandom random = createSecureRandom();

	/**
	 * Encode a string such that it is not visible to a user simply scanning
	 * through a file. This is not meant to be a secure encryption.
	 */
	public static String encodeString(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		byte[] bytes = s.getBytes();
		for (int i = 0; i < bytes.length; ++i) {
			// Each byte is mixed with its mirror from the other end; for the single byte 'a' (97),
			// code is (127+194)*256 + 127 = 82303, which base 36 writes as 1ri7.
			int code = (127 + bytes[i] + bytes[bytes.length - i - 1]) * 256
					+ (127 + bytes[i] - bytes[bytes.length - i - 1]);
			String digits = Integer.toString(code, 36);
			// Cases fall through, so 1- to 3-digit results are left-padded with zeros to four
			// characters; for ASCII input every byte therefore yields exactly four characters.
			switch (digits.length()) {
				case 1:
					sb.append('0');
				case 2:
					sb.append('0');
				case 3:
					sb.append('0');
			}
			sb.append(digits);
		}
		return sb.toString();
	}


	/**
	 * Each call draws a new 16-byte random salt, so the same password gives a different key every
	 * time.
	 */
	public static DerivedKey deriveKey(String password) {
		byte[] salt = randomBytes();
		return deriveKeyFromSalt(password, salt);
	}

	/**
	 * Derives a 256 bit key from the password and the given salt.
	 */
	public static DerivedKey deriveKeyFromSalt(String password, byte[] salt) {
		if (password == null || password.isEmpty() || salt == null || salt.length == 0) {
			throw new IllegalArgumentException("Empty password and/or salt");
		}
		try {
			PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
			// Uses 1000 iterations of HMAC-SHA256 over the password's default-charset bytes; 256
			// bits gives a 32-byte key. Failures are logged and reported as a null return.
			generator.init(password.getBytes(), salt, 1000);
			int keySize = 256;
			byte[] key = ((KeyParameter) generator.generateDerivedParameters(keySize)).getKey();

			return new DerivedKey(salt, key);
		} catch (Exception e) {
			Log.d(TAG, "Error deriving password: " + e.getMessage());
		}
		return null;
	}

	public static SecureRandom createSecureRandom() {
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			// seed the random first
			byte[] seedBytes = new byte[16];
			random.nextBytes(seedBytes);
			return random;
		} catch (Exception ex) {
			Log.d(TAG, "Error initializing SecureRandom: " + ex.getMessage());
		}
		return null;
	}

	public static byte[] newSalt() {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		return salt;
	}

	public static byte[] randomBytes() {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		return salt;
	}

	public static byte[] encrypt(String password, byte[] input) {
		if (password == null || password.isEmpty() || input == null || input.length == 0) {
			throw new IllegalArgumentException("Invalid password and/or data");
		}
		// gzipCompress returns the input unchanged if compression throws, so the encrypted payload
		// may be either gzip data or the raw bytes.
		try {
			// try to compress the bytes, if we can
			byte[] bytes = gzipCompress(input);
			// Generates a new key based off the given password
			DerivedKey dk = deriveKey(password);

			// This second 16-byte random value is the GCM nonce, separate from the key-derivation
			// salt.
			byte[] newSalt = newSalt();

			KeyParameter key = new KeyParameter(dk.getKey(), 0, 32);
			ParametersWithIV paramsWithIV = new ParametersWithIV(key, newSalt);
			GCMBlockCipher gcm = new GCMBlockCipher(new AESLightEngine());
			gcm.init(true, paramsWithIV);
			byte[] result = new byte[gcm.getOutputSize(bytes.length)];
			int processed = gcm.processBytes(bytes, 0, bytes.length, result, 0);
			gcm.doFinal(result, processed);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Output layout is bytes 0-15 nonce, 16-31 key salt, then ciphertext and tag; for
			// example, a 10-byte compressed payload gives 32 + 10 + 16 = 58 bytes with the default
			// 128-bit tag.
			baos.write(newSalt);
			baos.write(dk.getSalt());
			baos.write(result);
			return baos.toByteArray();
		} catch (Exception e) {
			Log.d(TAG, "Error during password encrypt: " + e.getMessage());
		}
		return null;
	}

	private static byte[] gzipCompress(byte[] byteArray) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Use GZIPOutputStream to compress the data
			GZIPOutputStream gzipOS = new GZIPOutputStream(baos);

			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			while ((bytesRead = bais.read(buffer)) != -1) {
				gzipOS.write(buffer, 0, bytesRead);
			}
			// Closing the gzip stream writes its trailer, so baos is complete only after this.
			gzipOS.close();
			baos.close();
			bais.close();

			// get the compressed data
			return baos.toByteArray();
		} catch (IOException e) {
			Log.d(TAG, "GZIP compress error, not compressing: " + e.getMessage());
		}
		// return original
		return byteArray;
	}
}
