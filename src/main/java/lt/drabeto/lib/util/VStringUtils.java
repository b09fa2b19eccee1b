/*
 * Two text helpers: one reads a whole input stream into a UTF-8 string, the other turns an
 * exception's stack trace into a string.
 */
package lt.drabeto.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class VStringUtils
{
	/**
	 * Reads the stream whole as UTF-8 text
	 */
	public static String streamToString(InputStream input) throws IOException
	{
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// Raw bytes are gathered first and decoded only once at the end, so a multi-byte character
		// split across two 4096-byte reads stays whole; the stream is not closed here.
		for (int n; (n = input.read(buffer)) != -1; ) {
			output.write(buffer, 0, n);
		}
		return output.toString("UTF-8");
	}

	/**
	 * @return the exception's stack trace, or "" for null
	 */
	public static String exceptionToString(Exception e)
	{
		if (e == null) {
			return "";
		}
		final StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
