/*
 * Reversibly encrypts strings with AES in CBC mode. createCipher runs PBKDF2-HMAC-SHA1 over the
 * class's fixed passphrase and salt to get 48 bytes, which it uses as key and IV. encrypt and
 * decrypt wrap that cipher with UTF-8 conversion and Base64 text. A new cipher is built on every
 * call, but the derivation inputs never change, so it always gets the same key and IV; that is
 * what lets decrypt reverse encrypt.
 */
package com.pritatra.openvpn.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private static final String TAG = "AesCipher";

	private static String SALT = "YOUR_PBKDF2_SALT";
	private static String PASSPHRASE = "YOUR_PBKDF2_PASSPHRASE";
	private static int ITERATIONS = 10;

	private static Cipher createCipher(int mode)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Requesting 256 + 128 = 384 bits yields 48 bytes: bytes 0 to 31 become the AES-256 key
		// and bytes 32 to 47 become the 16-byte IV.
		KeySpec spec = new PBEKeySpec(PASSPHRASE.toCharArray(), SALT.getBytes("UTF-8"), ITERATIONS, 256 + 128);
		SecretKey derived = factory.generateSecret(spec);

		byte[] keyBytes = Arrays.copyOfRange(derived.getEncoded(), 0, 32);
		byte[] ivBytes = Arrays.copyOfRange(derived.getEncoded(), 32, 48);

		SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec iv = new IvParameterSpec(ivBytes);

		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, secret, iv);
		return c;
	}

	public static String encrypt(String text)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
		byte[] encryptedText = cipher.doFinal(text.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 on one line, and decrypt decodes with the same flag.
		return Base64.encodeToString(encryptedText, Base64.NO_WRAP).trim();
	}

	public static String decrypt(String text)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException
	{
		byte[] intermed = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
		// Input that did not come from encrypt usually fails here with a padding or block-size
		// exception.
		byte[] decryptedText = cipher.doFinal(intermed);

		return new String(decryptedText, "UTF-8");
	}
}
