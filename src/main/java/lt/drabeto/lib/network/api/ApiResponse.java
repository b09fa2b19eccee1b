package lt.drabeto.lib.network.api;

import org.apache.http.Header;

/**
 * Holds the result of ApiRequest.execute(). The code is either an HTTP status or one of the
 * negative constants below.
 */
public class ApiResponse {
	
	/*
	 * ---------------------------------------------------------------
	 * Constants
	 * ---------------------------------------------------------------
	 */
	
	// Exception: RESPONSE_FAILED
	public static final int RESPONSE_FAILED = -1;
	
	// Exception: RESPONSE_TIMED_OUT
	public static final int RESPONSE_TIMED_OUT = -2;
	
	/*
	 * ---------------------------------------------------------------
	 * Class variables
	 * ---------------------------------------------------------------
	 */
	
	private final int mResponseCode;
	/**
	 * Protected so subclasses can parse the body.
	 */
	protected final String mResponseBody;
	private final Header[] mHeaders;
	private Exception mException;
	private String mCookie;
	
	/*
	 * ---------------------------------------------------------------
	 * Constructor & getters
	 * ---------------------------------------------------------------
	 */
	
	/**
	 * Class constructor
	 * @param statusCode Status code, or an exception code.
	 * @param htmlBody HTML body (NULL if an exception occurred).
	 * @param headers Response headers (may be NULL)
	 */
	public ApiResponse(final int statusCode, final String htmlBody, final Header[] headers) {
		mResponseCode = statusCode;
		// The body may also be the placeholder text set when a listener consumed the stream.
		mResponseBody = htmlBody;
		mHeaders = headers;
	}
	
	/**
	 * Get the response code associated with this response
	 * @return Response code
	 */
	public int getResponseCode() {
		return mResponseCode;
	}
	
	/**
	 * Get HTML code associated with this response
	 * @return HTML body, or NULL if an exception occurred
	 */
	public String getResponseBody() {
		return mResponseBody;
	}
	
	/**
	 * Get headers
	 * @return Headers, or NULL if none were received
	 */
	public Header[] getHeaders() {
		return mHeaders;
	}
	
	/**
	 * Change the associated exception. Used for debugging.
	 * @param exception Actual exception
	 */
	public void setException(final Exception exception) {
		mException = exception;
	}
	
	/**
	 * Get the exception associated with this result. Used for debugging.
	 * @return Exception (may be NULL)
	 */
	public Exception getException() {
		return mException;
	}
	
	/*
	 * ---------------------------------------------------------------
	 * Overridden methods
	 * ---------------------------------------------------------------
	 */
	
	@Override
	public String toString() {
		// The whole body is included, so the output can be long.
		return "(responseCode[" +mResponseCode +"] responseBody[" +mResponseBody +"])";
	}

}
