package com.jalmefen.sensors.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a text with a key derived from a plain text password (PBKDF2 with HMAC-SHA256, the IV
 * text as salt, 65536 rounds, 128 bits) and AES/CBC/PKCS5Padding. The IV is the first 16 bytes of the
 * IV text (UTF-8, filled up with zeros). The cipher text is handed on as a string with one char a
 * byte (ISO-8859-1), so its hex form is the hex of the cipher bytes.
 */
public class PasswordDerivatedSymetricEncyptorWithIV {

	private static final int ROUNDS = 65536;
	private static final int KEY_BITS = 128;

	public static String encriptWithPlaintextPasswordAndIv(String password, String iv, String plaintext) {
		try {
			byte[] ivtext = iv.getBytes(StandardCharsets.UTF_8);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), ivtext, ROUNDS, KEY_BITS)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(ivtext, 16)));
			return new String(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("ERROR: COULD NOT ENCRYPT", e);
		}
	}

	/**
	 * Two lower case hex digits for each char (one byte, ISO-8859-1) of the text.
	 */
	public static String transformStringForDBtoHex(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
