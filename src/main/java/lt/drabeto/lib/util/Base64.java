package lt.drabeto.lib.util;

public class Base64
{
	/**
	 * @return Base64 text of the bytes, without line breaks
	 */
	public static String encode(byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
