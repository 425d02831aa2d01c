package com.ralsalor.util;

import com.ralsalor.common.Logger;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * General purpose security utilities
 */
public class SecurityUtils {

	private static Logger logger = Logger.getInstance("SecurityUtils");

	/**
	 * This utility converts the string to bytes using the default platform
	 * charset. It then calls {@link #digest(byte[], String)} on it and converts
	 * the binary result to hex.
	 * 
	 * @param str
	 *            the string to run the digest on
	 * @param algorithm
	 *            the digest algorithm
	 * @return a hex representation of the digest
	 */
	public static String digestHex(String str, String algorithm) {
		// Uses the platform default charset, so non-ASCII text can digest differently across
		// devices. The algorithm must be supported, since digest returns null otherwise.
		byte[] digest = digest(str.getBytes(), algorithm);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; ++i) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For
			// example, 0x0a becomes "10a", then "0a".
			sb.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16)
					.substring(1));
		}

		return sb.toString();
	}

	/**
	 * Compute digest
	 * 
	 * @param bytes
	 *            the data to digest
	 * @param algorithm
	 *            the digest algorithm
	 * @return digest, or null if the algorithm is not supported
	 */
	public static byte[] digest(byte[] bytes, String algorithm) {
		byte[] returnedValue = null;

		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.reset();
			md.update(bytes);
			returnedValue = md.digest();

		} catch (NoSuchAlgorithmException e) {
			logger.error(
					algorithm + " is not supported on this device", e);
		}

		return returnedValue;
	}

	/**
	 * Decrypts lazily as the returned stream is read. The key must be a valid AES length, or init
	 * throws InvalidKeyException.
	 */
	public static InputStream decryptStream(InputStream in, byte[] keyBytes) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		// Plain "AES" uses the provider's default mode and padding. The producer of the stream
		// must have used the same.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new CipherInputStream(in, cipher);
	}
}
