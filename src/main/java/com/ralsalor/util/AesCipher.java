/*
 * Encrypts and decrypts strings with AES under a 16-byte key derived once in the constructor,
 * giving and taking ciphertext as Base64 text without line wraps.
 */
package com.ralsalor.util;

import android.util.Base64;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	
	Key key;
	
	public AesCipher(String secretKey) {
		if (secretKey == null) {
			secretKey = "KEY_PLACEHOLDER";
		}
		// A null secret falls back to a fixed built-in string; bytes come from the platform
		// default charset.
		this.key = new SecretKeySpec(deriveKey(secretKey.getBytes()), "AES");
	}
	
	public String encrypt(String str){	
		byte[] encryption = doCipher(Cipher.ENCRYPT_MODE, str.getBytes());
		return Base64.encodeToString(encryption, Base64.NO_WRAP);
	}
	
	public String decrypt(String str) {
		byte[] decryption = doCipher(Cipher.DECRYPT_MODE, Base64.decode(str.getBytes(), Base64.NO_WRAP));
		return new String(decryption);
	}
	
	private byte[] doCipher(int encryptMode, byte[] bytes) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(encryptMode, key);
			return cipher.doFinal(bytes);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private byte[] deriveKey(byte[] key) {
		// The secret is cut or zero-padded to 16 bytes, then each byte is XORed with the salt byte
		// at that index, so a 3-byte secret ends in 13 plain salt bytes.
		byte[] newKey = Arrays.copyOf(key, 16);
		// the salt must be at least 16 bytes long
		byte[] salt = "SALT_PLACEHOLDER".getBytes();
		for (int i = 0; i < 16; i++) {
			newKey[i] ^= salt[i];
		}
		return newKey;
	}
	
}
