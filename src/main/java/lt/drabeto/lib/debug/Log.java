package lt.drabeto.lib.debug;

/**
 * Enhanced Log class
 */
public class Log {

	// Log tag
	private static String sTag="Debug";

	// Whether in debug mode or not
	private static boolean sDebug = false;

	/**
	 * Tells whether or not debug log messages should be displayed
	 * @param state Flag
	 */
	public static void setLogDebugEnabled(final boolean state) {
		sDebug = state;
	}
	
	/* -----------------------------------------------------
	 * Wrapper functions
	 * -----------------------------------------------------
	 */
	
	/**
	 * Logs a debug message
	 * @param msg
	 */
	public static void d(final String msg) {
		// Debug output is dropped unless setLogDebugEnabled(true) has been called. The flag is
		// static and off by default.
		if(sDebug) {
			android.util.Log.d(sTag, msg);
		}
	}
	
	/**
	 * Logs a debug message
	 * @param msg
	 * @param ex
	 */
	public static void d(final String msg, final Exception ex) {
		if(sDebug) {
			android.util.Log.d(sTag, msg, ex);
		}
	}
	
	/**
	 * Logs an error message
	 * @param msg
	 * @param ex
	 */
	public static void e(final String msg, final Exception ex) {
		// Errors are written regardless of the debug flag.
		android.util.Log.e(sTag, msg, ex);
	}
	
}
