package lt.drabeto.lib.network.api;

import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javolution.util.FastList;

import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.util.Base64;
import lt.drabeto.lib.util.VStringUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds one HTTP call through setters that return this, then runs it synchronously in execute().
 * Every step is recorded in an activity log that toString() returns.
 */
public class ApiRequest {

	/* Default timeout, ms */
	public static final int DEFAULT_TIMEOUT = 30000;

	// Request URL and method
	private final String mRequestUrl;
	private ApiRequestMethod mRequestMethod;
	protected FastList<BasicNameValuePair> mRequestBody;
	private FastList<String> mActivityLog;
	private int mRequestTimeout;
	private AssetFileDescriptor mAttachedFile;
	private RequestListener mRequestListener;

	// Headers to pass to the remote server
	private FastList<BasicNameValuePair> mRequestHeaders;

	/* ---------------------------------------------------------------
	 * Enums, constants
	 * ---------------------------------------------------------------
	 */

	// Request method
	public enum ApiRequestMethod {
		GET,
		POST,
		PUT,
		DELETE
	}
	
	/* ---------------------------------------------------------------
	 * Class constructor
	 * ---------------------------------------------------------------
	 */

	/**
	 * Class constructor
	 * @param url Request URL.
	 */
	public ApiRequest(final String url) {
		mRequestUrl = url;
		mRequestMethod = ApiRequestMethod.GET;
		mRequestTimeout = DEFAULT_TIMEOUT;
		mActivityLog = new FastList<String>();
		mRequestHeaders = new FastList<BasicNameValuePair>();
		// This advertises gzip and deflate. execute() unwraps exactly these two Content-Encoding
		// values.
		mRequestHeaders.add(new BasicNameValuePair("Accept-Encoding", "gzip,deflate"));
	}


	/* ---------------------------------------------------------------
	 * Setters for request type, headers, parameter and output path
	 * ---------------------------------------------------------------
	 */

	/**
	 * Set the request call method
	 * @param method Request constant
	 * @return self
	 */
	public ApiRequest setCallMethod(final ApiRequestMethod method) {
		mRequestMethod = method;
		return this;
	}

	/**
	 * Convenience method to set authorization details
	 * @param userName Username
	 * @param password Password
	 * @return self
	 */
	public ApiRequest setAuthCredentials(final String userName, final String password) {
		// The value is "Basic " plus Base64 of "name:password". The bytes come from the platform
		// default charset.
		mRequestHeaders.add(new BasicNameValuePair("Authorization", "Basic " +Base64.encode((userName +":" +password).getBytes())));
		return this;
	}

	/**
	 * Convenience method to tell the remote server that this request was made through Ajax interface
	 * @return self
	 */
	public ApiRequest setAsAjax() {
		return addHeader("X-Requested-With", "XMLHttpRequest");
	}

	/**
	 * Add a header
	 * @param key Header name
	 * @param value Header value
	 * @return self
	 */
	public ApiRequest addHeader(final String key, final String value) {
		// Headers are kept in a list, so adding the same name twice sends both.
		return addHeader(new BasicNameValuePair(key, value));
	}

	/**
	 * Add a header
	 * @param keyValuePair Key-value pair (will be sent as key: value)
	 * @return self
	 */
	public ApiRequest addHeader(final BasicNameValuePair keyValuePair) {
		mRequestHeaders.add(keyValuePair);
		return this;
	}

	/**
	 * Set request timeout
	 * @param timeout Timeout, ms
	 * @return self
	 */
	public ApiRequest setTimeout(final int timeout) {
		mRequestTimeout = timeout;
		return this;
	}

	/**
	 * Use the params as the request body
	 * @param params Array of key=value string pairs
	 * @return self
	 */
	public ApiRequest setRequestBody(final String[] params) {
		final FastList<BasicNameValuePair> output = new FastList<BasicNameValuePair>();
		for(final String s : params) {
			final String[] paramData = s.split("=", 2);
			// Each entry must contain '='. Only the first '=' splits, so "a=b=c" gives name "a"
			// and value "b=c". An entry without '=' throws ArrayIndexOutOfBoundsException.
			output.add(new BasicNameValuePair(paramData[0], paramData[1]));
		}

		return setRequestBody(output);
	}

	/**
	 * Use the given params as the request body
	 * @param params GET or POST parameters to pass to the server
	 * @return self
	 */
	public ApiRequest setRequestBody(final FastList<BasicNameValuePair> params) {
		// The caller's list is stored as is, so later addRequestParam calls append to that same
		// list. Null is allowed and makes addRequestParam start a new list.
		mRequestBody = params;
		return this;
	}

	/**
	 * Set request listener
	 * @param listener Listener instance
	 * @return self
	 */
	public ApiRequest setRequestListener(final RequestListener listener) {
		mRequestListener = listener;
		return this;
	}

	/**
	 * Attach a file to the request (POST and PUT methods only)
	 * @param file File
	 * @return self
	 */
	public ApiRequest addFile(final AssetFileDescriptor file) {
		mAttachedFile = file;
		return this;
	}

	/**
	 * Add a request parameter
	 * @param name
	 * @param value
	 * @return self
	 */
	public ApiRequest addRequestParam(final String name, final int value) {
		return addRequestParam(name, String.valueOf(value));
	}

	/**
	 * Add a request parameter
	 * @param name
	 * @param value
	 * @return self
	 */
	public ApiRequest addRequestParam(final String name, final long value) {
		return addRequestParam(name, String.valueOf(value));
	}

	/**
	 * Add a request parameter
	 * @param name
	 * @param value
	 * @return self
	 */
	public ApiRequest addRequestParam(final String name, final String value) {
		// The list is created on first use, so a request with no parameters keeps mRequestBody
		// null.
		if(mRequestBody == null) {
			mRequestBody = new FastList<BasicNameValuePair>();
		}

		mRequestBody.add(new BasicNameValuePair(name, value));

		return this;
	}

	/* ---------------------------------------------------------------
	 * Actual execution and UI callback methods
	 * ---------------------------------------------------------------
	 */

	/**
	 * Execute this request
	 * @return Response
	 */
	public ApiResponse execute() {
		logActivity("## Starting execution of query (Method: " +mRequestMethod +", URL: " +mRequestUrl +")..");

		HttpRequestBase request = null;
		// A null method throws NullPointerException here, outside the try block below.
		switch(mRequestMethod) {
			case GET:
				request = new HttpGet(mRequestUrl);
				break;

			case POST:
				request = new HttpPost(mRequestUrl);
				break;

			case PUT:
				request = new HttpPut(mRequestUrl);
				break;

			case DELETE:
				request = new HttpDelete(mRequestUrl);
				break;

			default:
				logActivity("Invalid request method: " +mRequestMethod);
				// This path and the file stream failure both return null rather than an
				// ApiResponse, so callers must check for null.
				return null;
		}

		// Initialize http client
		HttpParams httpParameters = new BasicHttpParams();
		// One value serves as both the connect timeout and the socket read timeout. The default is
		// 30000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParameters, mRequestTimeout);
		HttpConnectionParams.setSoTimeout(httpParameters, mRequestTimeout);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		// Add request headers
		for(final BasicNameValuePair header : mRequestHeaders) {
			if(header != null && header.getName() != null && header.getValue() != null) {
				// Headers with a null name or value are skipped, and values are sent trimmed.
				request.addHeader(header.getName(), header.getValue().trim());
			}
		}

		// Only POST and PUT carry a body. An attached file takes precedence, and parameters are
		// then ignored. GET and DELETE put parameters in the query string instead.
		if(request instanceof HttpEntityEnclosingRequestBase) {
			// If a file is attached
			if(mAttachedFile != null) {
				// Get file length
				long contentLength = mAttachedFile.getLength();

				InputStreamEntity fileEntity;
				try {
					// Create file entity
					fileEntity = new InputStreamEntity(mAttachedFile.createInputStream(), contentLength);
				} catch (IOException e) {
					logActivity("Failed to create input stream from file descriptor", e);
					return null;
				}

				((HttpEntityEnclosingRequestBase) request).setEntity(fileEntity);

				logActivity("* Using local file entity: ContentLength[" +contentLength +"]");
			} else if(mRequestBody != null && !mRequestBody.isEmpty()) {	/* Otherwise, if there are request parameters, add them */
				for(NameValuePair params : mRequestBody) {
					logActivity("* Using request body param: key[" +params.getName() +"] value[" +params.getValue() +"]");
				}

				try {
					((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(mRequestBody, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logActivity("Cannot encode request body: ", e);
				}

				//This is for log purposes
				try { logActivity("Encoded request body contents: " +VStringUtils.streamToString(((HttpEntityEnclosingRequestBase) request).getEntity().getContent())); } catch(Exception e) { }
			}
		} else {
			if(mRequestBody != null && !mRequestBody.isEmpty()) {
				String url = mRequestUrl;
				url += (url.contains("?") ? "&" : "?") +URLEncodedUtils.format(mRequestBody, "UTF-8");

				try {
					request.setURI(new URI(url));
				} catch (URISyntaxException e) {
					logActivity("Exception occurred while trying to format an URI");
				}

				logActivity("finalURI[" +request.getURI().toString() +"]");
			}
		}

		for(Header header : request.getAllHeaders()) {
			// Credentials are kept out of the activity log
			String headerValue = header.getName().equalsIgnoreCase("Authorization") ? "<hidden>" : header.getValue().trim();
			logActivity("* Using request header: " +header.getName() +": " +headerValue);
		}
		
		// This stays null if the failure happens before a response arrives, so timeout and failure
		// results may have null headers.
		Header[] headers = null;
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			logActivity("* Got response:");
			logActivity("** Status code: " +statusCode +" (" +httpResponse.getStatusLine().getReasonPhrase() +")");

			// Get headers, try to determine whether content is compressed
			logActivity("** Response headers: ");
			headers = httpResponse.getAllHeaders();
			String contentEncoding = null;
			for(Header header : headers) {
				// Only the first Content-Encoding header is honoured.
				if(contentEncoding == null && header.getName().equalsIgnoreCase("Content-Encoding")) {
					contentEncoding = header.getValue();
				}

				logActivity("*** " +header.getName() +": " +header.getValue());
			}

			// An answer with no body (204, for one) reads as empty
			InputStream instream = httpResponse.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : httpResponse.getEntity().getContent();

			if(contentEncoding != null) {
				if(contentEncoding.equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				} else if(contentEncoding.equalsIgnoreCase("deflate")) {
					// HTTP's deflate is zlib data (RFC 1950), header included.
					instream = new InflaterInputStream(instream, new Inflater());
				}
			}

			// Give stream to the listener (if there is one)
			boolean inputStreamConsumed = false;
			if(mRequestListener != null) {
				// The listener sees the already decompressed stream. Returning true means it
				// consumed the stream, and the body becomes a placeholder text rather than null.
				inputStreamConsumed = mRequestListener.onStreamAvailable(httpResponse, instream);
			}

			// Transform content to a string
			final String body = inputStreamConsumed ? "NULL (input stream has been consumed)" : VStringUtils.streamToString(instream);
			logActivity("** HTML: " +body);

			// Any status code is returned here, not just 2xx. Callers decide what counts as
			// success.
			return new ApiResponse(statusCode, body, headers);
		} catch(SocketTimeoutException | ConnectTimeoutException e) {
			logActivity("*** Request timed out.");
			return new ApiResponse(ApiResponse.RESPONSE_TIMED_OUT, null, headers);
		} catch (Exception e) {
			logActivity("*** Exception occurred: ", e);

			ApiResponse output = new ApiResponse(ApiResponse.RESPONSE_FAILED, null, headers);
			output.setException(e);
			return output;
		}
	}

	/* ---------------------------------------------------------------
	 * Helper methods
	 * ---------------------------------------------------------------
	 */

	/**
	 * Overloaded method to output a log message. If in debug mode, outputs to LogCat.
	 * @param line Log message
	 */
	private void logActivity(final String line) {
		logActivity(line, null);
	}

	/**
	 * Overloaded method to output a log message. If in debug mode, outputs to LogCat.
	 * @param line Log message
	 * @param e Exception (if NULL not used)
	 */
	private void logActivity(final String line, final Exception e) {		
		// Android logcat output depends on the debug flag. The in-memory log always grows, once
		// per call, for the life of this request.
		Log.d(line, e);
		mActivityLog.add(line +" " +VStringUtils.exceptionToString(e));
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		
		for(final String line : mActivityLog) {
			builder.append(line).append("\n");
		}
		
		return builder.toString();
	}
	
	/*
	 * ---------------------------------------------------------------
	 * Request listener
	 * ---------------------------------------------------------------
	 */
	
	public static abstract class RequestListener {
		
		/**
		 * Called when input stream is available
		 * @param httpResponse Response object
		 * @param response Input stream
		 * @return Whether or not input stream has been consumed (if so, it will not be converted to a string)
		 */
		public abstract boolean onStreamAvailable(HttpResponse httpResponse, InputStream response);
		
	}

}
