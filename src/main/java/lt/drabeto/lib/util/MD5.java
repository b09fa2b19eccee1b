/*
 * Returns the MD5 digest of a text's UTF-8 bytes as 32 lower-case hex digits.
 */
package lt.drabeto.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	/**
	 * @return MD5 of the text's UTF-8 bytes as lower-case hex
	 */
	public static String encode(String text)
	{
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask turns the byte into its unsigned value, 0 to 255, and %02x pads it to
				// two digits, so 10 becomes 0a and -1 becomes ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
