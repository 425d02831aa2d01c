/*
 * Checks each utility against an independent reference where one exists: java.util.Base64 for
 * Base642, a JCE Cipher for SecurityUtils' stream decryption, and fixed expected values for the
 * rest. Robolectric supplies the AssetManager, which the asset test points at a zip laid out with
 * an assets folder. A TemporaryFolder holds that zip and is cleared after each test.
 */
package com.ralsalor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test public void aesCipherDecryptsWhatItEncrypts() {
		String encrypted = new AesCipher("my key").encrypt("some text");
		assertNotEquals("some text", encrypted);
		assertEquals("some text", new AesCipher("my key").decrypt(encrypted));
		try {
			// A wrong key must throw IllegalArgumentException rather than return other text.
			new AesCipher("other key").decrypt(encrypted);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test public void base642EncodesAsBase64() throws Exception {
		// The fixed seed makes the bytes the same on every run, so a failure can be reproduced.
		Random random = new Random(1);
		for (int length = 0; length < 30; length++) { // every padding, and bytes of either sign in every place
			byte[] data = new byte[length];
			random.nextBytes(data);
			// Base642 must match the standard encoder, padding included, for every length from 0
			// to 29.
			assertEquals(Base64.getEncoder().encodeToString(data), Base642.encode(data, "UTF-8"));
			assertEquals(Base64.getUrlEncoder().encodeToString(data), Base642.encodeUrlSafe(data, "UTF-8"));
		}
	}

	@Test public void securityUtilsDigestsAndDecrypts() throws Exception {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SecurityUtils.digestHex("abc", "SHA-256"));

		// A 16-byte key, so AES with a 128-bit key.
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		// Uses the provider's default mode and padding for "AES", which decryptStream has to match
		// to read the bytes back.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] encrypted = cipher.doFinal("a secret asset".getBytes("UTF-8"));
		assertEquals("a secret asset", read(SecurityUtils.decryptStream(new ByteArrayInputStream(encrypted), key)));
	}

	@Test public void versionsOrderByTheirParts() {
		// Parts compare as numbers, so 2 is below 10, which a string comparison would reverse.
		assertTrue(new Version("1.2").isLessThan(new Version("1.10")));
		// These two cases pin that a trailing zero part leaves the order unchanged, while a
		// further non-zero part makes the version larger.
		assertEquals(0, new Version("1.0").compareVersion(new Version("1")));
		assertTrue(new Version("1").isLessThan(new Version("1.0.1")));
		// These cases pin that 1.2-beta sorts after 1.2.3 from either side, and that alpha sorts
		// before beta.
		assertTrue(new Version("1.2.3").isLessThan(new Version("1.2-beta")));
		assertTrue(new Version("1.2-beta").compareVersion(new Version("1.2.3")) > 0);
		assertTrue(new Version("1.2-alpha").isLessThan(new Version("1.2-beta")));
	}

	@Test public void assetSequenceInputStreamJoinsPartsOrOpensTheWhole() throws Exception {
		File apk = folder.newFile("assets.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// "split" exists only as numbered parts, which the stream must join in order. "whole" is a
		// single asset, opened as is.
		String[][] entries = { { "split.000", "first " }, { "split.001", "second" }, { "whole", "all of it" } };
		for (String[] entry : entries) {
			// Entries go under assets/, the folder AssetManager serves assets from.
			zip.putNextEntry(new ZipEntry("assets/" + entry[0]));
			zip.write(entry[1].getBytes("UTF-8"));
		}
		zip.close();
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());

		assertEquals("first second", read(new AssetSequenceInputStream("split", assets)));
		assertEquals("all of it", read(new AssetSequenceInputStream("whole", assets)));
		try {
			// A name that matches neither a whole asset nor numbered parts must make the
			// constructor throw IOException.
			new AssetSequenceInputStream("missing", assets);
			fail();
		} catch (IOException expected) {
		}
	}

	private static String read(InputStream in) {
		// With the "\A" delimiter the whole stream is one token. An empty stream would make next
		// throw NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
