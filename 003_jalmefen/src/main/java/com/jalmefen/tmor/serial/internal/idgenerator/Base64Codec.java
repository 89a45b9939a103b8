package com.jalmefen.tmor.serial.internal.idgenerator;

import java.util.Base64;

/**
 * Base64 for ids that travel in URLs and file names: the URL-safe alphabet ('-' and '_'), without
 * padding, so a 16-byte digest gives 22 characters.
 */
public class Base64Codec {

	public static byte[] encodeForURL(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encode(data);
	}
}
