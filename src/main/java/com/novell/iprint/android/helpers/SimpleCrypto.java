/*
 * Keys travel as Base64 strings: generateKey makes a random key, getKey hashes a seed, and
 * toSecretKey turns either one back into a SecretKeySpec for encrypt and decrypt. encrypt draws a
 * fresh 12-byte IV on every call, so the same text encrypts differently each time. decrypt takes
 * that IV back from the first 12 bytes.
 */
package com.novell.iprint.android.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts such as stored passwords. A key is the Base64 text of 128 raw
 * key bits. An encrypted text is the Base64 of a random IV followed by the AES/GCM cipher text, so
 * decrypting with another key fails with an exception instead of returning garbage.
 */
public class SimpleCrypto
{
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int KEY_BITS = 128;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	private SimpleCrypto()
	{
	}

	/**
	 * Returns a new random key.
	 */
	public static String generateKey() throws Exception
	{
		KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
		keyGenerator.init(KEY_BITS, new SecureRandom());
		return Base64.encodeToString(keyGenerator.generateKey().getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * Derives a key from a seed: the same seed always gives the same key.
	 */
	public static String getKey(String seed) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		// SHA-256 gives 32 bytes, and the first 16 form the 128-bit key, so every seed gives a
		// 24-character Base64 key.
		return Base64.encodeToString(Arrays.copyOf(digest, KEY_BITS / 8), Base64.NO_WRAP);
	}

	public static String encrypt(String key, String clear) throws Exception
	{
		byte[] iv = new byte[IV_BYTES];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toSecretKey(key), new GCMParameterSpec(TAG_BITS, iv));
		// GCM appends a 16-byte tag (TAG_BITS), so 3 bytes of text encrypt to 19 bytes.
		byte[] encrypted = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));

		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		// The IV comes first, then the cipher text; for a 3-byte text that is 31 bytes, or 44
		// Base64 characters.
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/**
	 * Throws when the text was not encrypted with this key or was altered.
	 */
	public static String decrypt(String key, String encrypted) throws Exception
	{
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV is read from the first IV_BYTES bytes, so input shorter than that throws before
		// decryption starts.
		cipher.init(Cipher.DECRYPT_MODE, toSecretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		// doFinal checks the tag and throws AEADBadTagException for a wrong key or altered data.
		byte[] clear = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
		return new String(clear, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec toSecretKey(String key)
	{
		return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), ALGORITHM);
	}
}
