package com.mirabex.tunekast3.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives a stable episode id from its audio URL (hex MD5 of the URL).
 */
public class DownloadsAudioIdGenerator {

	public static String generateIdFrom(String audioUrl) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(audioUrl.getBytes(Charset.forName("UTF-8")));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
