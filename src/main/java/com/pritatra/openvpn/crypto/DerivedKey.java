/*
 * Pairs a derived key with the salt it came from; PasswordCrypto.encrypt writes that salt into its
 * output. The arrays are shared, not copied.
 */
package com.pritatra.openvpn.crypto;

/**
 * Data object to hold a newly derived encryption key along with the salt
 * it was derived from.
 */
public class DerivedKey {
	private final byte[] salt;
	private final byte[] key;

	public DerivedKey(byte[] salt, byte[] key) {
		this.salt = salt;
		this.key = key;
	}

	public byte[] getSalt() {
		return salt;
	}

	public byte[] getKey() {
		return key;
	}

}
